package app.healing

import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Applies the same fixed alpha to every layer it is used on.
 */
private class GraphicsLayerAlphaLambda(private val alpha: Float) : (GraphicsLayerScope) -> Unit {
    override fun invoke(p1: GraphicsLayerScope) {
        p1.alpha = alpha
    }
}

/** A layer block that draws every layer it is given at the fixed [alpha]. */
fun graphicsLayerAlpha(alpha: Float): (GraphicsLayerScope) -> Unit = GraphicsLayerAlphaLambda(alpha)
