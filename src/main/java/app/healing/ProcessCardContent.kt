/*
 * Draws one of three card bodies, chosen by an integer kind and an untyped value that the matching
 * branch casts back. Kind 0 shows a process's command and PID, with user, CPU and RAM chips below.
 * Kind 1 wraps a report verdict's summary in an incident section. Any other kind draws a rounded
 * panel listing service names. ProcessCard is the public entry and builds a fresh
 * ProcessCardContent on each call, while StatsRow, IncidentSection and ProcessEntries are the
 * shared pieces the branches draw with.
 */
package app.healing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * kind selects the branch in Render, and value must have the type that branch casts to. color
 * tints the command text in kind 0, is passed to the summary in kind 1, and fills the panel
 * background otherwise.
 */
private class ProcessCardContent(private val kind: Int, private val color: Color, private val value: Any?) {

    /**
     * Builds a services panel: kind 2, with the string list as value.
     */
    constructor(items: List<String>, color: Color) : this(2, color, items)

    @Composable
    fun Render() {
        // Any kind other than 0 or 1, not just 2, takes the list branch.
        when (kind) {
            0 -> {
                // A value of any other type makes this cast throw ClassCastException during
                // composition.
                val stat = value as ProcessStatState
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // weight(1f) gives the command all the width the PID leaves, so the PID
                        // stays at the row's end and a long command wraps instead of pushing it
                        // out.
                        Text(
                            text = stat.command,
                            modifier = Modifier.weight(1f),
                            color = color,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = "PID ${stat.pid}",
                            color = MutedTextColor,
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // CPU and RAM show the raw numbers with a percent sign appended; for example,
                    // a cpu of 12.5 becomes "12.5%".
                    StatsRow(
                        listOf(
                            "ПОЛЬЗ." to stat.user,
                            "CPU" to "${stat.cpu}%",
                            "RAM" to "${stat.mem}%",
                        )
                    )
                }
            }
            1 -> {
                val verdict = value as ReportVerdict
                // The lambda returns an IncidentSummary without drawing it; IncidentSection draws
                // it by invoking the result.
                IncidentSection { IncidentSummary(verdict, color) }
            }
            else -> {
                // Unchecked: only the List type is checked at runtime, so a non-string element
                // fails only when ProcessEntries reads it.
                @Suppress("UNCHECKED_CAST")
                val items = value as List<String>
                // Modifier order matters. Clip comes before background so the fill stays inside
                // the rounded corners. The border is drawn over the fill with the same shape.
                // Padding comes last so the text sits inside the border.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(color)
                        .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = "СЕРВИСЫ",
                        color = MutedTextColor,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    ProcessEntries(items)
                }
            }
        }
    }
}

/** A process row (kind 0, a ProcessStatState), the report's verdict (kind 1, a ReportVerdict) or a services list (2, strings). */
@Composable
fun ProcessCard(kind: Int, color: Color, value: Any?) = ProcessCardContent(kind, color, value).Render()

/** Label/value chips under a process's command. */
@Composable
fun StatsRow(chips: List<Pair<String, String>>) = StatChips(chips, Modifier.fillMaxWidth())

/** A card section around the summary [content] builds (drawn through its own invoke). */
@Composable
fun IncidentSection(content: @Composable () -> IncidentSummary) {
    // Same rounded card as the services panel, but filled with StatusTheme.overlayColor and drawn
    // without a border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(StatusTheme.overlayColor)
            .padding(12.dp),
    ) {
        // The first call runs the builder to get the summary; the second invokes that summary so
        // it draws inside this Column.
        content()()
    }
}

/** One line per service. */
@Composable
fun ProcessEntries(items: List<String>) {
    // An empty list draws nothing here, which leaves only the heading in the services panel.
    items.forEach { Text(it, color = StatusTheme.normalColor, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
}
