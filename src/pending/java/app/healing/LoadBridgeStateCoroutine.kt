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
