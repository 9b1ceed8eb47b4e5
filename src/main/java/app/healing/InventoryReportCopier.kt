/*
 * Builds the same kind of inventory report as the refresher, with the same section toggles and
 * progress reporting. Instead of storing the report, it copies the report's text to the clipboard
 * and sets a confirmation message. Loading is set at the start and cleared at the end.
 */
package app.healing

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

class InventoryReportCopier(
    val packageNames: List<String>,
    val session: SessionInfo,
    val clipboardManager: ClipboardManager?,
    val loading: MutableState<Boolean>,
    val progress: MutableState<Float>,
    val status: MutableState<String>,
    val servicesEnabled: MutableState<Boolean>,
    val logsEnabled: MutableState<Boolean>,
    val eventsEnabled: MutableState<Boolean>,
    val tasksEnabled: MutableState<Boolean>,
    val automationEnabled: MutableState<Boolean>,
    val copyStatus: MutableState<String?>,
) {
    suspend operator fun invoke() {
        loading.value = true
        // A failed or cancelled build clears the flag too, so the card does not stay loading.
        currentCoroutineContext()[Job]?.invokeOnCompletion { loading.value = false }
        progress.value = 0f
        status.value = "Подготавливаем inventory..."
        // The section flags and the session snapshot are read once here, so toggling a section
        // during the build leaves this report unchanged.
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
        // A null clipboard manager skips the copy. The confirmation below is set either way. The
        // "inventory-report" argument is only the clip's label.
        clipboardManager?.setPrimaryClip(ClipData.newPlainText("inventory-report", report.text))
        copyStatus.value = "Инвентаризация скопирована в буфер."
        loading.value = false
    }
}
