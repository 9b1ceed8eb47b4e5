/*
 * Renders a folding list of report lines inside a lazy list item. expandedState belongs to the
 * caller and is shared with the expand button, while the local folded flag only controls the hint
 * that counts the hidden lines.
 */
package app.healing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/** Lines shown before the list folds; expandedState opens the rest. */
private const val FOLDED_LINES = 5

/**
 * A titled list of a node's report lines (its recommendations). Past FOLDED_LINES the list folds
 * until its ReportListItem button sets expandedState; with no lines it says so and falls back to
 * the node's TOP health.
 */
@Composable
fun LazyItemScope.ReportLinesSection(title: String, lines: List<String>, node: ServerState, summary: TopSnapshotState, expandedState: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle(title)
        if (lines.isEmpty()) {
            // The health suffix is added only when the TOP health is not blank, e.g. "Для web
            // строк нет · состояние: ok", otherwise just "Для web строк нет".
            PlainText("Для ${node.name} строк нет" + summary.health.takeIf { it.isNotBlank() }?.let { " · состояние: $it" }.orEmpty(), StatusTheme.warningColor)
        }
        // The lines past the fold stay hidden until the button opens them (FlagSetter kind 3).
        val folded = remember(lines.size) { mutableStateOf(!expandedState.value) }
        val shown = if (expandedState.value) lines else lines.take(FOLDED_LINES)
        shown.forEach { PlainText(it) }
        if (lines.size > FOLDED_LINES) {
            // With 8 lines, 5 are shown and the hint reads "Ещё строк: 3" until folded turns
            // false.
            if (folded.value) PlainText("Ещё строк: ${lines.size - FOLDED_LINES}", StatusTheme.warningColor)
            ReportListItem(true, expandedState, folded)(this@ReportLinesSection)
        }
    }
}
