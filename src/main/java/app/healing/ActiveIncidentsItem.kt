/*
 * Draws one card in a lazy list for a server's active incidents: an optional next-step note, a
 * header with the incident count, up to three incident rows and an overflow line. The class only
 * holds the data and callbacks, and calling it with a LazyItemScope emits the Compose content. The
 * note text falls back from the top incident's source to the server's guidance summary, then to
 * its first action-plan step. A tap on a row calls onItemClick with that row's incident.
 */
package app.healing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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
 * extraCount is used as given and is not worked out from incidents, so the overflow line can
 * disagree with how many rows are hidden.
 */
class ActiveIncidentsItem(
    val cardColor: Color,
    val server: ServerState,
    val incidents: List<IncidentState>,
    val extraCount: Int,
    val onItemClick: (IncidentState) -> Unit,
    // Lists the rest of the server's incidents; the overflow line is tapped for it.
    val onMore: (() -> Unit)? = null,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(color = cardColor)
                    .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // First non-blank of: the top incident's hint, the server's summary, the server's first step.
                val recoveryHint = incidents.firstOrNull()?.source?.trim()
                // takeIf turns a blank summary into null, while a blank hint or step is dropped
                // later by the isBlank filter.
                val serverSummary = server.serverGuidance.summary.trim().takeIf { !it.isBlank() }
                val firstStep = server.serverGuidance.actionPlan.firstOrNull()?.trim()
                val hint = listOfNotNull(recoveryHint, serverSummary, firstStep)
                    .firstOrNull { !it.isBlank() }
                if (hint != null) {
                    LabeledNote(
                        "Что делать дальше",
                        hint,
                        Modifier.fillMaxWidth(),
                    )
                }

                // One incident gives the singular label. Any other size, zero included, gives the
                // plural with the count, so 5 incidents show "· 5".
                Text(
                    text = if (incidents.size == 1) "АКТИВНЫЙ ИНЦИДЕНТ" else "АКТИВНЫЕ ИНЦИДЕНТЫ · ${incidents.size}",
                    color = SecondaryTextColor,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.labelSmall,
                )
                // At most three rows are drawn. With 5 incidents, the last two show only through
                // the overflow line, and only if extraCount is above zero.
                for (incident in incidents.take(3)) {
                    IncidentRow(incident, { onItemClick(incident) })
                }
                if (extraCount > 0) {
                    // Without onMore the text gets a plain Modifier and does not respond to taps.
                    Text(
                        text = "Ещё $extraCount ${incidentWord(extraCount)}",
                        color = SecondaryTextColor,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = onMore?.let { Modifier.clickable(onClick = it) } ?: Modifier,
                    )
                }
            }
        }
    }
}
