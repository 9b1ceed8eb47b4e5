/*
 * Filter-chip click handler: every call first bumps the shared counter, then mode 0 toggles the
 * chosen value and any other mode sets it outright.
 */
package app.healing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class FilterSelectAction(
    private val mode: Int,
    private val filterState: MutableIntState,
        private val filterValue: MutableState<String>,
) : (String)->Unit {
    override fun invoke(value: String) {
        when (mode) {
            0 -> {
                val target = value
                filterState.intValue = filterState.intValue + 1
                // Picking the active value again clears it: with "disk" already set,
                // invoke("disk") leaves "".
                filterValue.value = if (filterValue.value == target) "" else target
            }

            else -> {
                filterState.intValue = filterState.intValue + 1
                filterValue.value = value
            }
        }
    }
}
