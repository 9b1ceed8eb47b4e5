/*
 * Draws one lazy-list row in one of three layouts chosen by kind, reading its three untyped
 * constructor values as that layout needs. Kind 0 draws the incidents header bar: a status dot, a
 * case count, and a back button that clears the selected node and returns to screen index 0. Kind
 * 1 draws an incident card whose subtitle joins the server name and the incident label. Any other
 * kind draws a filter card over the problem classes.
 */
package app.healing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Types per kind: 0 takes List<Attention>, MutableState<ServerState?> and MutableIntState; 1 takes
 * IncidentState, ServerState and () -> Unit; any other kind takes List<String>,
 * MutableState<String?> and (String?) -> Unit. A value of the wrong class fails its cast during
 * composition.
 */
class ItemContent(
    private val items: Any,
    private val payload: Any,
    private val onClick: Any,
    private val kind: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        when (kind) {
            0 -> {
                // These casts shadow the fields, and the list's element type is not checked at run
                // time.
                val items = items as List<Attention>
                val selectedNode = payload as MutableState<ServerState?>
                // In this branch onClick holds the screen index state, not a callback.
                val screenIndex = onClick as MutableIntState

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xEB090909))
                        .padding(horizontal = 4.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // status dot: idle when there are no cases
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(if (items.isEmpty()) ScadaColors.Idle else ScadaColors.Alert)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "ИНЦИДЕНТЫ",
                        modifier = Modifier.weight(1f),
                        color = ScadaColors.AccentGreen,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // Example: three items give "3 " followed by pluralizeItems(3), while an empty
                    // list shows a fixed text instead of a count.
                    Text(
                        text = if (items.isEmpty()) "нет кейсов" else "${items.size} ${pluralizeItems(items.size)}",
                        color = ScadaColors.AccentAmber,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Spacer(Modifier.width(10.dp))
                    // remember has no keys, so the lambda keeps the selectedNode and screenIndex
                    // from the first composition; callers must pass the same state objects for the
                    // row's lifetime.
                    val onBack = remember {
                        {
                            selectedNode.value = null
                            screenIndex.intValue = 0
                        }
                    }
                    // Clipping first makes the fill and the click ripple follow the rounded shape,
                    // and padding after clickable keeps the padded area clickable.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(ScadaColors.Panel)
                            .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(8.dp))
                            .clickable(onClick = onBack)
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = "← Флот",
                            color = ScadaColors.AccentAmber,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }

            1 -> {
                val state = items as IncidentState
                val selectedNode = payload as ServerState
                val onClick = onClick as () -> Unit
                // Blank server names become null so listOfNotNull drops them: "srv" and "CPU" give
                // "srv • CPU", a blank name and "CPU" give "CPU", and both blank give an empty
                // subtitle.
                val personalNode = selectedNode.serverName.takeIf { it.isNotBlank() }
                IncidentCard(
                    problemClass = state.problemClass,
                    subtitle = listOfNotNull(
                        personalNode,
                        incidentLabel(state).takeIf { it.isNotBlank() }
                    ).joinToString(" • "),
                    onClick = onClick
                )
            }

            else -> {
                // This branch is reached for kind 2 and for any value other than 0 and 1.
                val problemClasses = items as List<String>
                val selected = payload as MutableState<String?>
                val onSelect = onClick as (String?) -> Unit
                FilterCard(
                    title = null,
                    content = {
                        TypeFilterContent(
                            problemClasses = problemClasses,
                            selected = selected,
                            onSelect = onSelect
                        )
                    }
                )
            }
        }
    }
}
