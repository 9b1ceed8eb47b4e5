/*
 * Builds the callback that moves a service into another group. It marks the config as moving and
 * clears the earlier error, then runs the rename in the given scope.
 */
package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun GroupChangeHandler(
    config: ServerState,
    scope: CoroutineScope,
    movingNode: MutableState<String>,
    errorState: MutableState<String?>,
    onDone: () -> Unit,
    nodes: MutableState<OverviewState>,
    selectedNode: MutableState<String>
): (String) -> Unit {
    return { newGroup ->
        movingNode.value = config.name
        errorState.value = null
        // The rename runs in a coroutine, so the callback returns before it finishes.
        scope.launch {
            ServiceRenamer(config, newGroup, onDone, errorState, movingNode, nodes, selectedNode).rename()
        }
    }
}
