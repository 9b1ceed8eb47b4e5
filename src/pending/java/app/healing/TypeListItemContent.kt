/*
 * Composes the list entry at a given index as an animated report card, passing the click and
 * action callbacks and the shared counter straight through.
 */
package app.healing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class TypeListItemContent(
    private val list: List<ReportItem>,
    private val onClick: (ReportItem)->Unit,
    private val onAction: (ReportItem, String)->Unit,
    private val counter: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within the list's bounds, or this lookup throws.
        val item = list[index]
        // the wrapper staggers the entry's appearance by its position
        AnimatedListItem(index = index) {
            ReportItemCard(item = item, onClick = onClick, onAction = onAction, counter = counter)
        }
    }
}
