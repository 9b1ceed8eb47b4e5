package app.healing

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadBridgeState(
    state: ProduceStateScope<TimelineSnapshotState>,
    baseUrl: String?,
    cacheKey: String,
    refresh: Boolean,
) {
    // Without refresh or a base URL the state resets to an empty snapshot; fetching runs on IO.
    state.value = if (refresh && baseUrl != null) {
        withContext(Dispatchers.IO) {
            fetchTimelineSnapshot(baseUrl, cacheKey)
        }
    } else {
        TimelineSnapshotState()
    }
}

/** The history screen's timeline of [serverName], asked for again while [refresh] holds (loadBridgeState). */
suspend fun ProduceStateScope<TimelineSnapshotState>.loadTimelineSnapshot(baseUrl: String?, serverName: String, refresh: Boolean) =
    loadBridgeState(this, baseUrl, serverName, refresh)

/** The server's timeline as the report answers it, marked live; an empty snapshot when the bridge gives none. */
suspend fun fetchTimelineSnapshot(baseUrl: String, serverName: String): TimelineSnapshotState {
    val report = HealingBridge.fetchReport(baseUrl, serverName) ?: return TimelineSnapshotState()
    return TimelineSnapshotState(report.timeline, HealingBridge.liveStatus())
}
