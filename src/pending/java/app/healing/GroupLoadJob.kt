/*
 * Runs loadGroup on the IO dispatcher, then stores its message in textState, clears errorState and
 * calls onDone only when the load succeeded.
 */
package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One-shot load of the current group binding for a node.
 */
internal suspend fun groupLoadJob(
    groupId: String,
    onDone: () -> Unit,
    textState: MutableState<String?>,
    errorState: MutableState<String?>,
) {
    val outcome = withContext(Dispatchers.IO) {
        loadGroup(base = null, groupId = groupId)
    }
    textState.value = outcome.msg
    // The error is cleared even when the load failed.
    errorState.value = null
    if (outcome.ok) onDone()
}
