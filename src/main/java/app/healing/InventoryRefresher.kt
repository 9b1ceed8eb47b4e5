/*
 * Builds a server inventory report from the current section toggles and session, streams its
 * progress into Compose state, then stores the report and passes its snapshot to the exporter. The
 * toggles and the session snapshot are read once when the build starts. Toggle changes made while
 * a build runs do not affect that report.
 */
package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

class InventoryRefresher(
    val packageNames: List<String>,
    val session: SessionInfo,
    val exporter: InventoryExporter,
    val loading: MutableState<Boolean>,
    val progress: MutableState<Float>,
    val status: MutableState<String>,
    val servicesEnabled: MutableState<Boolean>,
    val logsEnabled: MutableState<Boolean>,
    val eventsEnabled: MutableState<Boolean>,
    val tasksEnabled: MutableState<Boolean>,
    val automationEnabled: MutableState<Boolean>,
    val inventory: MutableState<InventoryPacket?>,
) {
    suspend operator fun invoke() {
        loading.value = true
        // A failed or cancelled refresh clears the flag too, so the card does not stay loading.
        currentCoroutineContext()[Job]?.invokeOnCompletion { loading.value = false }
        progress.value = 0f
        status.value = "Подготавливаем inventory..."
        // The progress callback writes each reported fraction and message into progress and
        // status, so the card can follow the build as it runs.
        val report =
            ServerInventoryReader.buildReport(
                packageNames = packageNames,
                includeServices = servicesEnabled.value,
                includeLogs = logsEnabled.value,
                includeJournalEvents = eventsEnabled.value,
                includeTasks = tasksEnabled.value,
                includeAutomation = automationEnabled.value,
                session = session.snapshot().inventoryContext,
                progressCallback = { p, message ->
                    progress.value = p
                    status.value = message
                },
            )
        inventory.value = report
        // The report is published to inventory before the export runs. If the export throws,
        // inventory still holds the new report, while loading is cleared by the completion
        // handler.
        exporter.export(report.snapshot)
        loading.value = false
    }
}
