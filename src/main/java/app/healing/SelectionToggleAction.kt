package app.healing

import androidx.compose.runtime.MutableState

private class SelectionToggleAction(
    private val mode: Int,
    private val item: ServerState,
    private val selection: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Mode 0 toggles this server in or out; any other mode clears it only if it is currently
        // selected.
        when (mode) {
            0 -> {
                val current = selection.value
                selection.value = if (current == item.serverName) null else item.serverName
            }
            else -> {
                if (selection.value == item.serverName) {
                    selection.value = null
                }
            }
        }
    }
}

/** The toggle as other files take it: mode 0 opens or closes [item], any other mode only closes it. */
internal fun selectionToggle(mode: Int, item: ServerState, selection: MutableState<String?>): () -> Unit =
    SelectionToggleAction(mode, item, selection)
