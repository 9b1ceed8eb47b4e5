/*
 * Loads one server's resource history for the chosen period on the IO dispatcher, then stores it
 * in detail, with detailLoading true while it runs.
 */
package app.healing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchDetailJob(
    detailLoading: MutableState<Boolean>,
    detail: MutableState<ResourceHistoryState?>,
    server: ServerState,
    period: MutableIntState,
) {
    detailLoading.value = true
    // Server name, period and base URL are read before switching threads, so the fetch uses the
    // values current when it starts.
    val serverName = server.name
    val periodValue = period.intValue
    val baseUrl = HealingBridge.baseUrl
    detail.value = withContext(Dispatchers.IO) {
        fetchResourceHistory(serverName, periodValue, baseUrl)
    }
    detailLoading.value = false
}
