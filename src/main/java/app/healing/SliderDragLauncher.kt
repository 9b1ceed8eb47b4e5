/*
 * Installs pointer handling for a slider: each invoke makes one position collector, and its
 * trackGesture runs again for every gesture that awaitEachGesture starts.
 */
package app.healing

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SliderDragLauncher(
    private val onValueChange: (Int?) -> Unit,
    private val steps: Int,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        val collector = SliderPositionCollector(
            onValueChange = onValueChange,
            steps = steps,
        )
        scope.awaitEachGesture {
            with(collector) { trackGesture() }
        }
    }
}
