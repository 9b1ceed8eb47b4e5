/*
 * Draws a full-width card with a caption row and a large title in barColor. An optional thin
 * gradient strip at the top changes strength with the progress state. The caller passes State
 * holders rather than plain values, so reading them here makes the card recompose whenever
 * progress or the accent color changes.
 */
package app.healing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ProgressCard(
    showGradient: Boolean,
    barColor: Color,
    progress: State<Float>,
    title: String,
    caption: String,
    onClick: (() -> Unit)?,
    accentColor: State<Color>,
) = Box(
    modifier = Modifier.fillMaxWidth(),
) {
    // The strip is a 2dp Box drawn first inside the outer Box, so the padded Column is laid over
    // it from the same top-left corner.
    if (showGradient) {
        // Alpha scales with progress: at 0.5 the two middle stops get alpha 0.275 and 0.5, and at
        // 0 the strip is fully transparent. An infinite end x makes the gradient run horizontally
        // across the whole width.
        Box(
            modifier = Modifier.fillMaxWidth().height(2.dp).background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        barColor.copy(alpha = 0.55f * progress.value),
                        barColor.copy(alpha = progress.value),
                        Color.Transparent,
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(Float.POSITIVE_INFINITY, 0f),
                )
            )
        )
    }
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = caption,
                color = MutedTextColor,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.labelMedium,
            )
            // The spacer takes the free width, pushing the optional label to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            // The label appears only when a handler is given, and its color is read from
            // accentColor.
            if (onClick != null) {
                Text(
                    text = "ОТКРЫТЬ",
                    color = accentColor.value,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Text(
            text = title,
            color = barColor,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
