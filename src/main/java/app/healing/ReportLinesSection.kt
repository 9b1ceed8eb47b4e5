package app.healing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Lines shown before the list folds; expandedState opens the rest. */
private const val FOLDED_LINES = 5

/**
 * A titled list of a node's report lines (its recommendations). Past FOLDED_LINES the list folds
 * until expandedState is set; with no lines it says so and falls back to the node's TOP health.
 */
@Composable
fun ReportLinesSection(title: String, lines: List<String>, node: ServerState, summary: TopSnapshotState, expandedState: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle(title)
        if (lines.isEmpty()) {
            PlainText("Для ${node.name} строк нет" + summary.health.takeIf { it.isNotBlank() }?.let { " · состояние: $it" }.orEmpty(), StatusTheme.warningColor)
        }
        val shown = if (expandedState.value) lines else lines.take(FOLDED_LINES)
        shown.forEach { PlainText(it) }
        if (!expandedState.value && lines.size > FOLDED_LINES) {
            Text("Ещё строк: ${lines.size - FOLDED_LINES}", color = StatusTheme.lowColor, style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.clickable { expandedState.value = true })
        }
    }
}
