/*
 * Draws one of three composable bodies, picked by kind, from four untyped slots whose meaning
 * changes with kind and which are cast back to concrete types when invoked. Kind 0 builds a card
 * that filters the CSV export by group, with a summary badge and chips laid out two per row. Kind
 * 1 wraps an incident and two mutable states in a section card. Any other kind turns a node's
 * incidents and status text into a short label, then shows it on a clickable status card. The
 * composables after the class build each of these pieces.
 */
package app.healing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// kind 0: group filter card content, kind 1: section card item, any other kind: server status item.
class NodeGroupContent(
    val source: Any?,
    val filter: Any?,
    val groups: Any?,
    val onSelect: Any?,
    val kind: Int,
) : @Composable (Any?) -> Unit {

    /**
     * Puts the arguments into the slots the else branch reads: server into source, onOpen into
     * filter, incidents into groups, onAction into onSelect, and kind 2.
     */
    constructor(
        server: ServerState,
        incidents: List<*>,
        onOpen: () -> Unit,
        onAction: Function1<*, Unit>,
    ) : this(server, onOpen, incidents, onAction, 2)

    @Composable
    override fun invoke(p1: Any?) {
        when (this.kind) {
            0 -> {
                // These casts assume the caller filled the slots for kind 0: source holds (group
                // name, node count) pairs, filter holds the chosen names, groups holds every
                // option, and onSelect toggles one name.
                val groupCounts = source as List<Pair<String, Int>>
                val selectedGroups = filter as Set<String>
                val groupOptions = groups as List<*>
                val onToggleGroup = onSelect as (String) -> Unit
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            SectionTitle("Группы")
                            // With nothing chosen, the text says every node is exported; otherwise
                            // it gives how many groups are chosen.
                            Text(
                                text = if (selectedGroups.isEmpty()) {
                                    "Фильтр влияет только на CSV. По умолчанию выгружаются все ноды."
                                } else {
                                    "Выбрано ${selectedGroups.size} группы для выгрузки."
                                },
                                color = AppColors.TextMuted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // If 2 of 5 groups are chosen, the badge reads "2/5" in the warning
                        // colour; with none chosen it reads "ВСЕ" in the info colour.
                        StatusBadge(
                            if (selectedGroups.isEmpty()) "ВСЕ" else "${selectedGroups.size}/${groupOptions.size}",
                            if (selectedGroups.isEmpty()) AppColors.Info else AppColors.Warning,
                        )
                    }
                    // Two group chips per row; a lone chip is padded with a spacer.
                    groupCounts.chunked(2).forEach { rowItems ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // A blank group name is the all-nodes option, so it shows as selected
                            // only while the set is empty; tapping it still passes the blank name
                            // to onToggleGroup.
                            rowItems.forEach { (name, count) ->
                                OptionRow(
                                    title = if (name.isBlank()) "Все ноды" else name,
                                    count = count,
                                    selected = if (name.isBlank()) selectedGroups.isEmpty() else selectedGroups.contains(name),
                                    onClick = { onToggleGroup(name) },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // With 3 groups, chunked(2) gives rows of 2 and 1, so the spacer keeps
                            // the last chip at half width, matching the chips above it.
                            if (rowItems.size == 1) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
            1 -> {
                // For kind 1, onSelect holds the approval state and source holds the in-progress
                // flag, in the order IncidentCardContent expects.
                val firstState = source as MutableState<*>
                val server = filter as ServerState
                val incident = groups as IncidentState
                val secondState = onSelect as MutableState<*>
                SectionCard(null) {
                    IncidentCardContent(firstState, server, incident, secondState)
                }
            }
            else -> {
                val server = source as ServerState
                val incidents = groups as List<*>
                // An incident count takes priority over status text, so a node with any incident
                // never shows its status wording.
                val statusLabel = when {
                    incidents.size == 1 -> "Активный инцидент"
                    // For example, 3 incidents give "3 " followed by whatever incidentWord returns
                    // for 3.
                    incidents.size > 1 -> "${incidents.size} ${incidentWord(incidents.size)}"
                    server.status.contains("Норма") -> "Нода в норме"
                    server.status.contains("Недоступен") -> "Нет связи"
                    server.status.contains("Деградация") -> "Есть риск"
                    // contains is case-sensitive, so these branches catch exact matches written in
                    // a different case.
                    server.status.equals("Норма", ignoreCase = true) -> "Нода в норме"
                    server.status.equals("Недоступен", ignoreCase = true) -> "Нет связи"
                    server.status.equals("Деградация", ignoreCase = true) -> "Есть риск"
                    server.status.isBlank() -> "Неясно"
                    else -> server.status
                }
                // The colour comes from the raw status, not the label, so an incident label still
                // takes the status's colour.
                ServerStatusCard(
                    server,
                    statusLabel,
                    AppColors.fromStatus(server.status),
                    filter as () -> Unit,
                    onSelect as Function1<*, Unit>,
                )
            }
        }
    }
}

/** One choice of a filter card: its title with the count; the chosen one is lit. */
@Composable
fun OptionRow(title: String, count: Int, selected: Boolean, onClick: () -> Unit, modifier: Modifier) {
    FilterChip(selected, onClick, { Text("$title ($count)") }, modifier)
}

/** A card's block of a list, with an optional title (Section). */
@Composable
fun SectionCard(title: String?, content: @Composable () -> Unit) = Section(title, null, content)

/** An incident on its server's card: what happened, then where its approval stands. */
@Composable
fun IncidentCardContent(approving: MutableState<*>, server: ServerState, incident: IncidentState, approval: MutableState<*>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The summary falls back to the problem class when it is blank; the colour follows the
        // incident's severity.
        InfoRow(server.name, incident.summary.ifBlank { incident.problemClass }, severityColor(incident.severity))
        // Only a Boolean true shows the sending line; null or any other value hides it.
        if (approving.value == true) PlainText("Отправляем подтверждение…", AppColors.Warning)
        (approval.value as? String)?.let { PlainText(it) }
    }
}

/** A node's status card: name, the status line in its colour; a tap opens the node, the incident line its first incident. */
@Composable
fun ServerStatusCard(server: ServerState, statusLabel: String, color: Color, onOpen: () -> Unit, onOpenIncident: Function1<*, Unit>) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(server.name, color = AppColors.normalColor)
            StatusBadge(statusLabel, color)
        }
        // Only the first incident is shown, even if the node has several.
        server.incidents.firstOrNull()?.let { incident ->
            @Suppress("UNCHECKED_CAST")
            val open = onOpenIncident as (Any?) -> Unit
            // The tap passes the incident's id, not the incident itself, to the callback.
            Text(incident.summary.ifBlank { incident.problemClass }, Modifier.clickable { open(incident.incidentId) }, color = AppColors.Warning, style = MaterialTheme.typography.bodySmall)
        }
    }
}
