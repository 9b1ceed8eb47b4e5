/*
 * Draws a one-row status bar for an AppItem. The row holds an icon for its mode tinted with
 * tintColor, its message, and an optional refresh glyph. All inputs are fixed when the object is
 * built, so to change what is shown, callers build a new instance and call content() again.
 */
package app.healing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class StatusBarContent(
    private val info: AppItem,
    private val tintColor: Color,
    private val showRefresh: Boolean,
    private val onRefresh: () -> Unit
) {
    @Composable
    fun content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // formatMode turns the item's mode into the value StatusIcon takes, and tintColor is
            // passed straight through.
            StatusIcon(StatusTheme.formatMode(info.mode), tintColor)
            // A weight of 1 gives the message all the width left after the icon and glyph, which
            // pushes the glyph to the right edge.
            Text(
                info.message,
                modifier = Modifier.weight(1f),
                color = StatusTheme.normalColor,
                style = MaterialTheme.typography.bodyMedium
            )
            // When showRefresh is false, no glyph is drawn, and the message fills the rest of the
            // row.
            if (showRefresh) {
                Text(
                    "↻",
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onRefresh() }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = StatusTheme.warningColor,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}
