/*
 * Serves as the content block of a lazy list and adds three items in fixed order. First comes the
 * node header wired to onSelect, then the summary screen, then the report-lines section. That last
 * section gets the same node and summary, along with the expandedState owned by the caller.
 */
package app.healing

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

class LazyListContent(
    val node: ServerState,
    val onSelect: () -> Unit,
    val summary: TopSnapshotState,
    val title: String,
    val lines: List<String>,
    val expandedState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.item {
            NodeSectionHeader(node, onSelect)
        }
        lazyListScope.item {
            ScreenContent(summary)
        }
        lazyListScope.item {
            ReportLinesSection(title, lines, node, summary, expandedState)
        }
    }
}
