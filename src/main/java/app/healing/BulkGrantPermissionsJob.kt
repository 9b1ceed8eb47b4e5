/*
 * Approves the selected incidents one at a time, running each HealingBridge request on the IO
 * dispatcher and reporting status and progress through callbacks before each request. A failed
 * approval does not stop the loop: its message replaces the status until the next item starts.
 * After the loop the running flag is set to false and a summary status is posted. The selection is
 * cleared and a refresh is requested only when at least one approval succeeded.
 */
package app.healing

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun bulkGrantPermissionsJob(
    selectedIncidents: List<Pair<ServerState, IncidentState>>,
    selectedKeys: SnapshotStateList<String>,
    onIncidentsChanged: () -> Unit,
    onBulkStatus: (String?) -> Unit,
    onBulkRunning: (Boolean) -> Unit,
    // The progress bar's step: how many of how many, and which incident is being approved.
    onBulkProgress: (Int, Int, String) -> Unit,
    onBulkHasSelection: (Boolean) -> Unit
) {
    var grantedCount = 0
    selectedIncidents.forEachIndexed { index, pair ->
        val server = pair.first
        val incident = pair.second
        onBulkStatus("Разрешаем ${index + 1}/${selectedIncidents.size}: ${server.name} • ${incident.problemClass}")
        onBulkProgress(index + 1, selectedIncidents.size, "${server.name} • ${incident.problemClass}")
        // The request carries rawProblemClass, while the status lines show problemClass; the
        // channel and the 8-minute TTL are the same for every item.
        val auth = IncidentApprovalRequest(
            server = incident.serverName,
            problemClass = incident.rawProblemClass,
            approvalCategory = incident.approvalCategory,
            channel = "android_bulk_triage",
            ttlMinutes = 8
        )
        val result = withContext(Dispatchers.IO) {
            HealingBridge.submitApproval(auth)
        }
        if (result.ok) {
            grantedCount += 1
        } else {
            onBulkStatus(result.message)
        }
    }
    onBulkRunning(false)
    // Example: 3 selected with 2 granted gives "2 из 3"; an empty list gives 0 == 0 and takes the
    // first branch.
    onBulkStatus(
        when {
            grantedCount == selectedIncidents.size -> "Разрешение выдано для $grantedCount инцидентов."
            grantedCount > 0 -> "Разрешение выдано для $grantedCount из ${selectedIncidents.size} инцидентов."
            else -> "Не удалось выдать разрешение."
        }
    )
    // On total failure the selection is kept, so the same incidents stay selected for another run.
    if (grantedCount > 0) {
        selectedKeys.clear()
        onBulkHasSelection(false)
        onIncidentsChanged()
    }
}
