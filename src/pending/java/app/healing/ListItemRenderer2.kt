/*
 * Draws the row at one index inside a Column. The kind decides how the untyped items and owner are
 * cast, and a mismatched item or owner type for the kind throws ClassCastException.
 */
package app.healing

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class ListItemRenderer2(
    private val kind: Int,
    private val items: List<Any>,
    private val owner: Any
) : @Composable ColumnScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope, index: Int) {
        // kind 0 renders service flows, any other kind renders collapsed timeline entries
        when (kind) {
            0 -> {
                val item = items[index] as ServiceFlowUi
                val service = owner as SuspendAction
                // Because it is keyed on service and item, the same action object is kept across
                // recompositions until either of them changes.
                val onAction = remember(service, item) { ActionInvoker(service, item) }
                ServiceFlowRow(item, onAction, null)
            }
            else -> {
                val item = items[index] as CollapsedTimelineItem
                val owner = owner as ServerState
                // The owner server's incidents go along with the entry, and no history callback is
                // passed.
                TimelineEntryRow(entry = item.entry, incident = owner.incidents, count = item.count, onShowHistory = null)
            }
        }
    }
}
