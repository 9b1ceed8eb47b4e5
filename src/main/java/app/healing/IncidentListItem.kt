/*
 * Shows a titled card for the first incident in groups inside a lazy list, and tapping that card
 * hands the whole groups list to onGroupSelected, not just the shown entry. The caller picks the
 * card colour, while the header text uses StatusTheme.warningColor.
 */
package app.healing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Render the latest incident as a card in the list surface. */
@Composable
internal fun LazyItemScope.IncidentListItem(
    containerColor: Color,
    groups: List<IncidentState>,
    onGroupSelected: (List<IncidentState>) -> Unit,
) {
    // Clip comes before background so the fill stays inside the rounded corners, and padding comes
    // last so the content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(containerColor)
            .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "ПОСЛЕДНИЙ ИНЦИДЕНТ",
            color = StatusTheme.warningColor,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.labelSmall,
        )
        // groups must be non-empty, because first() throws NoSuchElementException on an empty
        // list.
        val latest = groups.first()
        // remember keeps the same click lambda across recompositions until onGroupSelected or
        // groups changes.
        IncidentCard(latest, remember(onGroupSelected, groups) { { onGroupSelected(groups) } })
    }
}
