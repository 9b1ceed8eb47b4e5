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
