/*
 * Sets a graphics layer's alpha to a base alpha plus a visibility term. The term is zero when
 * hidden, the animated value when the enabled flag is on, and otherwise the fallback state's
 * value.
 */
package app.healing

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

class AlphaLayerBlock(
    private val visible: Boolean,
    private val animation: Animatable<Float, AnimationVector1D>,
    private val alphaState: State<Float>,
    private val enabledState: MutableState<Boolean>,
    private val fallbackState: MutableState<Float>
) : (GraphicsLayerScope) -> Unit {
    override operator fun invoke(graphicsLayerScope: GraphicsLayerScope) {
        // Example: base 0.2, visible, animation off and fallback 0.5 give an alpha of 0.7.
        graphicsLayerScope.alpha = alphaState.value +
            if (visible) (if (enabledState.value) animation.value else fallbackAlpha(fallbackState)) else 0.0f
    }
}

/** The alpha used while the animation is off: the fallback state's value. */
internal fun fallbackAlpha(fallbackState: MutableState<Float>): Float = fallbackState.value
