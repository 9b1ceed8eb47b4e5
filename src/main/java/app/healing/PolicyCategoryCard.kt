/*
 * Draws one row of a category list: its 1-based position, the caller's label and description, an
 * optional plan notice, an on/off switch and a handle glyph. Only parameters drive it: enabled
 * sets the switch and dims the label, toggleable controls whether the switch responds, and
 * reorderable changes only the handle's glyph and colour. Toggling calls onCheckedChange with no
 * argument, so the caller flips its own state for the category.
 */
package app.healing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun PolicyCategoryCard(
    index: Int,
    category: String,
    enabled: Boolean,
    toggleable: Boolean,
    reorderable: Boolean,
    onCheckedChange: () -> Unit,
    // The caller's label and description of a category key, and the plan that unlocks a locked one.
    categoryLabel: (String) -> String,
    categoryDescription: (String) -> String,
    lockReason: String?,
) {
    Card {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // index is zero-based, so index 0 shows 1 and index 4 shows 5.
            Text(
                (index + 1).toString(),
                color = ColorValues.accent,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    categoryLabel(category),
                    color = if (enabled) ColorValues.textPrimary else ColorValues.textSecondary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // A disabled category keeps its description with a suffix appended;
                // categoryDescription is called once in either branch.
                Text(
                    if (enabled) categoryDescription(category) else "${categoryDescription(category)} • выключено",
                    color = ColorValues.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A category outside the plan names the plan that unlocks it.
                lockReason?.let {
                    Text("Доступно в плане $it", color = StatusTheme.highColor, style = MaterialTheme.typography.labelSmall)
                }
            }
            // The switch is disabled when the row is not toggleable, and the handler checks
            // toggleable again, so onCheckedChange fires only for toggleable rows; the new checked
            // value is discarded and the caller decides the result.
            Switch(
                checked = enabled,
                onCheckedChange = { if (toggleable) onCheckedChange() },
                enabled = toggleable,
            )
            Spacer(Modifier.width(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The handle is only a glyph; no gesture is attached to it in this function.
                Text(
                    if (reorderable) "⋮⋮" else "≡",
                    color = if (reorderable) ColorValues.accent else ColorValues.textSecondary,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
    }
}
