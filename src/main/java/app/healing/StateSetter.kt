/*
 * Writes a callback's value into a Compose MutableState, with kind choosing how the value is cast
 * and whether it is written at all. Each instance is a one-argument function usable wherever a
 * value-change callback is expected. Every branch casts without checking, so a value or stored
 * state of the wrong type throws ClassCastException.
 */
package app.healing

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize

class StateSetter(
    state: MutableState<*>,
    private val kind: Int,
) : Function1<Any?, Unit> {
    /**
     * The cast lets every branch assign Any?; the actual value type is fixed by kind, not by this
     * declaration.
     */
    @Suppress("UNCHECKED_CAST")
    private val state = state as MutableState<Any?>

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                state.value = value as String
            }
            1 -> {
                val intValue = (value as IntSize).height
                // Only a positive height is stored, as a Float; a zero-height measurement such as
                // IntSize(120, 0) keeps the previous value.
                if (intValue > 0) {
                    state.value = intValue.toFloat()
                }
            }
            2 -> {
                state.value = (value as TextFieldValue).text
            }
            3, 6, 7, 8, 9, 10, 11, 13, 17 -> {
                state.value = value as String
            }
            // Kinds 4 and 12 only ever write true; a false value is ignored, so these callbacks
            // never clear the flag.
            4 -> {
                val checked = value as Boolean
                if (checked) {
                    state.value = true
                }
            }
            5 -> {
                val query = value as String
                // A blank query such as "   " is dropped and the last non-blank one stays.
                if (!query.isBlank()) {
                    state.value = query
                }
            }
            12 -> {
                val enabled = value as Boolean
                if (enabled) {
                    state.value = true
                }
            }
            14 -> {
                // 14 to 16 replace one field of the current snapshot, so the state must already
                // hold a BridgeConfig.
                val snapshot = state.value as BridgeConfig
                state.value = snapshot.copy(remoteUrlInput = value as String)
            }
            15 -> {
                val snapshot = state.value as BridgeConfig
                state.value = snapshot.copy(localUrlInput = value as String)
            }
            16 -> {
                val snapshot = state.value as BridgeConfig
                state.value = snapshot.copy(apiTokenInput = value as String)
            }
            18, 19, 20, 21, 22, 23, 24 -> {
                // Null is accepted here, so these kinds can reset the state to null.
                state.value = value as Int?
            }
            else -> {
                // Toggle the package in the selected set
                val packageName = value as String
                val selected = (state.value as Set<String>).toMutableSet()
                // add returns false when the name is already present, so the same call removes it:
                // "a" on {a, b} gives {b}, and on {b} gives {a, b}.
                if (!selected.add(packageName)) {
                    selected.remove(packageName)
                }
                // A new set is assigned each time, so the previously stored set is never mutated
                // in place.
                state.value = selected.toSet()
            }
        }
    }
}
