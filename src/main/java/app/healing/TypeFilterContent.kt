/*
 * Renders one of two mode-selected pieces of a filter UI from a single holder whose constructor
 * fields are all optional. Mode 0 draws a small search action from text, state and onClick; any
 * other mode draws the incident-type list from items, expanded and onToggle. Each branch
 * force-unwraps only the fields it uses, so those fields must be supplied for the chosen mode or
 * the !! throws during composition.
 */
package app.healing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme

internal class TypeFilterContent(
    private val mode: Int,
    private val text: String? = null,
    private val onClick: (()->Unit)? = null,
    private val state: MutableState<Boolean>? = null,
    private val items: List<ReportEntry>? = null,
    private val expanded: MutableState<Boolean>? = null,
    private val onToggle: ((ReportEntry)->Unit)? = null,
) {
    @Composable
    fun Content() {
        when (mode) {
            0 -> {
                val label = text!!
                // a non-blank query offers "clear", an empty one offers "find" while searching is active
                val isClear = label.isNotBlank()
                // state is read only when the query is blank, because the || in the modifier
                // short-circuits; a blank query with searching off shows empty text and disables
                // the click.
                Text(
                    text = if (isClear) "clear" else if (state!!.value) "find" else "",
                    color = StatusTheme.lowColor,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.clip(RoundedCornerShape(10)).clickable(enabled = isClear || state!!.value, onClick = onClick!!).padding(
                        horizontal = 8.dp,
                        vertical = 4.dp,
                    ),
                )
            }

            else -> {
                val incidents = items!!
                val showAll = expanded!!
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionHeader("Инциденты по типам · " + incidents.size)
                    // The collapsed view shows at most the first five entries; the expanded view
                    // shows them all.
                    val visibleIncidents = if (showAll.value) incidents else incidents.take(5)
                    for (entry in visibleIncidents) {
                        IncidentTypeRow(entry = entry, onClick = { onToggle!!(entry) })
                    }
                    // The toggle appears only above five entries: with 7 entries collapsed it
                    // shows the show-all label ending in (7), and with exactly 5 it is absent.
                    // Clicking flips the shared expanded state, which recomposes the list above.
                    if (incidents.size > 5) {
                        Text(
                            text = if (showAll.value) "Свернуть" else "Показать все типы (" + incidents.size + ")",
                            color = StatusTheme.lowColor,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { showAll.value = !showAll.value }.padding(
                                vertical = 8.dp,
                            ),
                        )
                    }
                }
            }
        }
    }
}
