/*
 * Sets the produced backup state. When resolveServer is true and a server is selected, the
 * snapshot is fetched on Dispatchers.IO; otherwise an empty BackupSnapshotState replaces any
 * earlier one.
 */
package app.healing

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<BackupSnapshotState>.loadBackupState(
        selectedServer: String?,
        resolveServer: Boolean,
        selectedBackup: String?,
        bridgeUrl: String
) {
    value = if (resolveServer && selectedServer != null) {
        withContext(Dispatchers.IO) { HealingBridge.fetchBackupSnapshot(selectedServer, selectedBackup, bridgeUrl) }
    } else {
        BackupSnapshotState()
    }
}
