/*
 * Wraps composable content either in an animated show/hide driven by a flag, or inside a Material
 * 3 card.
 */
package app.healing

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable

@Composable
internal fun VisibleContent(visible: Boolean, content: @Composable () -> Unit) {
    AnimatedVisibility(visible) { content() }
}

@Composable
internal fun WrappedContent(content: @Composable () -> Unit) {
    Card { content() }
}
