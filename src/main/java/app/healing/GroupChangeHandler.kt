package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun GroupChangeHandler(
    config: ServerState,
    scope: CoroutineScope,
    selectedGroup: MutableState<String>,
    errorState: MutableState<String?>,
    onDone: () -> Unit,
    busyState: MutableState<OverviewState>,
    statusState: MutableState<String>
): (String) -> Unit {
    return { newGroup ->
        selectedGroup.value = config.name
        // Clears the previous error before the rename starts, so only this attempt's outcome is
        // shown.
        errorState.value = null
        scope.launch {
            ServiceRenamer(config, newGroup, onDone, errorState, selectedGroup, busyState, statusState).rename()
        }
    }
}
