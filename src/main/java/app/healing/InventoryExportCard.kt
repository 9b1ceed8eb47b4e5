/*
 * Renders a card for starting an inventory export: a fixed header with a badge, the caller's title
 * and subtitle, an optional progress block, and three buttons wired to onPrimary, onSecondary and
 * onExport. The inProgress flag drives both halves: while true, the progress bar and status line
 * appear and every button is disabled. The card keeps no state of its own and redraws from the
 * caller's values on each recomposition.
 */
package app.healing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun InventoryExportCard(
    title: String,
    subtitle: String,
    inProgress: Boolean,
    onExport: () -> Unit,
    progress: Float,
    statusText: String,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
) {
    Card {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the heading column whatever width the badge leaves, so long
                // hint text wraps instead of pushing the badge out of the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    SectionTitle("Экспорт CSV")
                    Text(
                        "Собирает inventory в порядке полей, который ты только что настроил выше.",
                        color = StatusTheme.warningColor,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                StatusBadge("ОТЧЁТ", StatusTheme.lowColor)
            }
            Text(title, color = StatusTheme.warningColor, style = MaterialTheme.typography.bodySmall)
            Text(subtitle, color = StatusTheme.normalColor, style = MaterialTheme.typography.bodyMedium)
            // The progress block exists only while inProgress is true; otherwise progress and
            // statusText are not shown at all.
            if (inProgress) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // progress is passed as a lambda so the indicator reads the current value when
                    // it draws; a value of 0.4f fills 40 percent of the track.
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = StatusTheme.lowColor,
                        trackColor = StatusTheme.successColor,
                    )
                    // A blank or whitespace-only statusText falls back to a fixed placeholder
                    // line, so the block never shows an empty status.
                    Text(
                        statusText.ifBlank { "Собираем inventory..." },
                        color = StatusTheme.warningColor,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The CSV-labelled button calls onPrimary, not onExport; the two buttons have
                // equal weight, so each takes half the row.
                Button(
                    onClick = onPrimary,
                    modifier = Modifier.weight(1f),
                    enabled = !inProgress,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = StatusTheme.successColor,
                        contentColor = StatusTheme.normalColor,
                    ),
                ) { Text("Экспорт CSV") }
                Button(
                    onClick = onSecondary,
                    modifier = Modifier.weight(1f),
                    enabled = !inProgress,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = StatusTheme.successColor,
                        contentColor = StatusTheme.normalColor,
                    ),
                ) { Text("ОТЧЁТ") }
            }
            // onExport gets its own full-width button in the low status colour, and it is also
            // disabled while inProgress.
            Button(
                onClick = onExport,
                modifier = Modifier.fillMaxWidth(),
                enabled = !inProgress,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = StatusTheme.lowColor,
                    contentColor = Color.Black,
                ),
            ) { Text("Собрать inventory") }
        }
    }
}
