/*
 * Moves the given Animatable to 0 at once, with no animation.
 */
package app.healing

import androidx.compose.animation.core.Animatable

internal class ScrollResetContinuation(
    private val flow: Animatable<Float, *>
) {
    suspend fun run() {
        flow.snapTo(0f)
    }
}
