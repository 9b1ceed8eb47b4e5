/*
 * Fills this state with a patch report fetched on the IO dispatcher. The loading flag is raised
 * before the fetch and lowered after it completes.
 */
package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MutableState<PatchReportState?>.loadPatchReport(
    loadingState: MutableState<Boolean>
) {
    loadingState.value = true
    val baseUrl = HealingBridge.baseUrl
    // Fetched on the IO dispatcher; if it throws, loading stays true.
    value = withContext(Dispatchers.IO) {
        PatchReportFetcher(baseUrl)()
    }
    loadingState.value = false
}
