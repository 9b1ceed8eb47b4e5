/*
 * Loads the detail for one entry into a produceState result. A missing id or type clears the
 * result. Otherwise the detail is loaded from HealingBridge on the IO dispatcher, and a null load
 * falls back to a detail built from referenceValue.
 */
package app.healing

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadEntryDetail(
    entryId: String?,
    type: ActionsHost?,
    containerId: String,
    referenceValue: ServerState,
    resultState: ProduceStateScope<ResourceDetailState?>,
) {
    val targetId = entryId
    val targetType = type
    // A missing id or type clears the result instead of loading.
    if (targetId == null || targetType == null) {
        resultState.value = null
        return
    }

    // Only ActionsHost.DISK sets isDisk; every other type loads as a non-disk resource.
    val freshValue = withContext(Dispatchers.IO) {
        HealingBridge.loadResourceDetail(
            rawId = targetId,
            containerId = containerId,
            isDisk = when (targetType) {
                ActionsHost.DISK -> true
                else -> false
            },
        )
    }
    // A null load falls back to a detail built from referenceValue, so the result is never null
    // here.
    resultState.value = freshValue ?: app.healing.buildServerDetail(referenceValue, targetId)
}
