/*
 * Produces the top snapshot for one server. It gives null when refreshing is off or no server name
 * is set. Otherwise it asks the bridge on the IO dispatcher and falls back to a summary built from
 * the local server state.
 */
package app.healing

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadServerState(
    state: ProduceStateScope<TopSnapshotState?>,
    serverName: String?,
    refresh: Boolean,
    bridgeUrl: String,
    server: ServerState,
    countState: MutableState<Int>,
) {
    if (!refresh) {
        state.value = null
        return
    }
    serverName ?: run {
        state.value = null
        return
    }
    // A count of 0 leaves forceRefresh false; any positive count sets it.
    val forceRefresh = countState.value > 0
    val snapshot = withContext(Dispatchers.IO) {
        val data = HealingBridge.fetchTopSnapshot(serverName, forceRefresh = forceRefresh, bridgeUrl = bridgeUrl)
        data
    } ?: buildTopSummary(server, serverName)
    state.value = snapshot
}
