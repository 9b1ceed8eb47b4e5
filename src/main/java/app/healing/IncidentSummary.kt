/*
 * Renders an incident report summary as a column with 12 dp spacing. The column holds a row with a
 * small coloured dot and the report headline, then a row of three stat cells for the open, fixed
 * and total counts, then a warning-coloured note that appears only when the report is capped. The
 * class is itself a composable function value that holds the verdict and the dot colour as a Long
 * ARGB value. The top-level IncidentSummary function takes a Compose Color instead and converts it
 * through toArgb before it calls the constructor.
 */
package app.healing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Сводка инцидентов: заголовок и три счётчика (открыто / исправлено / всего). */
class IncidentSummary(val verdict: ReportVerdict, val dotColor: Long) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        run {
            val report = verdict
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot is a 10 dp box clipped to a circle and filled from the stored dotColor, and
            // the headline sits 10 dp to its right.
            Box(Modifier.size(10.dp).clip(CircleShape).background(Color(dotColor)))
            Text(report.headline, Modifier.padding(start = 10.dp), StatusTheme.normalColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            }
            // Each cell has weight 1f inside a full-width row, so the three cells split the width
            // equally with 8 dp gaps, whatever the length of their text.
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
            val openCount = report.openCount
            // Only the open count uses plain toString, and it switches to the alert colour when
            // above zero. The other two counts go through ActionCatalog.formatCount.
            IncidentsUi.StatCell("ОТКРЫТО", openCount.toString(), if (openCount > 0) StatusTheme.criticalColor else StatusTheme.lowColor, Modifier.weight(1f), null)
            IncidentsUi.StatCell("ИСПРАВЛЕНО", ActionCatalog.formatCount(report, report.fixedCount), StatusTheme.lowColor, Modifier.weight(1f), null)
            IncidentsUi.StatCell("ВСЕГО", ActionCatalog.formatCount(report, report.totalCount), StatusTheme.neutralColor, Modifier.weight(1f), null)
            }
            // When capped is false the note is left out entirely, so an uncapped report ends with
            // the counter row.
            if (report.capped) {
                Text(
                    "Считаны последние 100 инцидентов — более старые в истории.",
                    color = StatusTheme.warningColor,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            }
        }
    }
}

/** The summary with its dot in a Compose colour. */
fun IncidentSummary(verdict: ReportVerdict, dotColor: Color): IncidentSummary =
    IncidentSummary(verdict, dotColor.toArgb().toLong())
