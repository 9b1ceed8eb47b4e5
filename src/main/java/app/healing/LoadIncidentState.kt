/*
 * Sets the produced log snapshot, fetched on Dispatchers.IO for the selected server and incident
 * query when resolveServer is true. A failed fetch or a missing server yields null.
 */
package app.healing

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<LogSnapshotState?>.loadIncidentState(
        selectedServer: String?,
        resolveServer: Boolean,
        incidentQuery: String,
        bridgeUrl: String
) {
    value = if (resolveServer && selectedServer != null) {
        withContext(Dispatchers.IO) { HealingBridge.fetchLogSnapshot(selectedServer, incidentQuery, bridgeUrl).getOrNull() }
    } else {
        null
    }
}
