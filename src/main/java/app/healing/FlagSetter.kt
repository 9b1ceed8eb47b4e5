/*
 * A click handler that always leaves the two flags opposite each other.
 */
package app.healing

import androidx.compose.runtime.MutableState

/**
 * A click that sets two flags: kind 3 opens (sets [first], clears [second]); any other kind closes
 * (clears [first], sets [second]).
 */
class FlagSetter(
    private val first: MutableState<Boolean>,
    private val second: MutableState<Boolean>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        val open = kind == 3
        first.value = open
        // After every click, second is the inverse of first.
        second.value = !open
    }
}
