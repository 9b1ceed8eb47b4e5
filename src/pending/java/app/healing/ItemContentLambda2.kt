/*
 * Renders one lazy-list item by passing its ten stored values, all typed Any?, into ScreenContent
 * inside a ContentCard whose first argument is null. The two layouts get the same fields, but in
 * different argument positions.
 */
package app.healing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Content of a lazy-list item; [kind] selects which of the two layouts is wrapped in the card. */
internal class ItemContentLambda2(
    private val kind: Int,
    private val colorScheme: Any?,
    private val textStyle: Any?,
    private val modifier: Any?,
    private val statusState: Any?,
    private val onClose: Any?,
    private val onRetry: Any?,
    private val appContext: Any?,
    private val updateSource: Any?,
    private val scope: Any?
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Only kind 0 takes the first branch. Every other value, including negatives, takes the
        // second.
        when (kind) {
            0 -> ContentCard(null) {
                ScreenContent(
                    onRetry, updateSource, colorScheme, textStyle, modifier,
                    scope, statusState, onClose, appContext
                )
            }
            else -> ContentCard(null) {
                ScreenContent(
                    modifier, statusState, appContext, onRetry, updateSource,
                    onClose, scope, colorScheme, textStyle
                )
            }
        }
    }
}
