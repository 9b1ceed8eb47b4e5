/*
 * Turns one press-and-drag on a slider into step indices: the touch-down and each later move
 * report the nearest step, and a release reports null.
 */
package app.healing

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.roundToInt

internal class SliderPositionCollector(
    private val onValueChange: (Int?) -> Unit,
    private val steps: Int,
) {
    // Follows one press: reports the step under the pointer while pressed, then reports null on release.
    suspend fun AwaitPointerEventScope.trackGesture() {
        val down = awaitFirstDown()
        updateSliderPosition(
            scope = this,
            onValueChange = onValueChange,
            steps = steps,
            position = down.position.x,
        )
        while (true) {
            // Only the first pointer in each event is followed, and an event with no changes ends
            // tracking without reporting null.
            val change = awaitPointerEvent(PointerEventPass.Main).changes.firstOrNull() ?: return
            if (!change.pressed) {
                onValueChange(null)
                return
            }
            updateSliderPosition(
                scope = this,
                onValueChange = onValueChange,
                steps = steps,
                position = change.position.x,
            )
            change.consume()
        }
    }

    internal companion object {
        fun updateSliderPosition(
            scope: AwaitPointerEventScope,
            onValueChange: (Int?) -> Unit,
            steps: Int,
            position: Float,
        ) {
            val ratio = (position / scope.size.width).coerceIn(0f, 1f)
            // steps must be at least 1, because with 0 steps maxStep is -1 and coerceIn throws
            // when its bounds cross.
            val maxStep = steps - 1
            // For a width of 200, x at 130 and 5 steps, the ratio is 0.65, times 4 gives 2.6, and
            // that rounds to step 3.
            onValueChange((ratio * maxStep).roundToInt().coerceIn(0, maxStep))
        }
    }
}
