/*
 * Holds the node manager's building blocks: section headers, a group picker, search, node cards
 * and the click actions they call. The actions are function objects that take Compose states. They
 * write those states directly or launch coroutines in a given scope that call HealingBridge and
 * the rename and install helpers, and NodeCard reads the same states to show progress and
 * confirmations. Several actions share a String state that holds a node name, or "" for none. Kind
 * numbers select which branch an action takes.
 */
package app.healing

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** An untitled block of a screen's list. */
@Composable
fun Section(title: String? = null, modifier: Modifier? = null, content: @Composable () -> Unit) {
    // With no modifier the section fills the width; a modifier that is passed in replaces this
    // default entirely.
    Column(modifier ?: Modifier.fillMaxWidth()) {
        title?.let { SectionTitle(it) }
        content()
    }
}

/** A collapsible section's header: title, subtitle and a badge; a tap opens or closes it. */
@Composable
fun SectionHeader(title: String, subtitle: String, badge: String, expanded: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = StatusTheme.normalColor, fontWeight = FontWeight.Bold)
            Text(subtitle, color = StatusTheme.warningColor, style = MaterialTheme.typography.bodySmall)
        }
        // The arrow shows the open state: ▾ when expanded and ▸ when collapsed.
        Text((if (expanded) "▾ " else "▸ ") + badge, color = StatusTheme.lowColor)
    }
}

/** A node screen's header (NodeSectionHeader): "ID • SECTION" over a subtitle, with "Назад". */
@Composable
fun SectionHeader(eyebrow: String, subtitle: String, onClick: () -> Unit) = ScreenHeader(eyebrow, subtitle, onClick)

@Composable
fun StatusBanner(title: String, message: String, modifier: Modifier) {
    Column(modifier) {
        Text(title, color = StatusTheme.highColor, style = MaterialTheme.typography.labelMedium)
        Text(message, color = StatusTheme.normalColor, style = MaterialTheme.typography.bodySmall)
    }
}

/** The groups to pick from, one button each; the picked one is lit. */
@Composable
fun GroupDropdown(groups: List<String>, selected: String, onSelect: (String) -> Unit, modifier: Modifier?) {
    Row(modifier ?: Modifier, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        groups.forEach { group ->
            TextButton(onClick = { onSelect(group) }) {
                // A button is lit only when its text exactly equals selected.
                Text(group, color = if (group == selected) StatusTheme.lowColor else StatusTheme.warningColor)
            }
        }
    }
}

@Composable
fun SearchField(query: String, onChange: (String) -> Unit, onClear: () -> Unit, section: Int) {
    // The clear button appears only while the query has text.
    OutlinedTextField(query, onChange, Modifier.fillMaxWidth(), label = { Text("Поиск ноды") }, singleLine = true,
        trailingIcon = { if (query.isNotEmpty()) TextButton(onClick = onClear) { Text("×") } },
        colors = StatusTheme.textFieldColors())
}

/** One node of the manager: its group and place; a tap opens its group editor and delete. */
@Composable
fun NodeCard(
    server: ServerState,
    selected: Boolean,
    moving: Boolean,
    deleting: Boolean,
    confirming: Boolean,
    onSelect: () -> Unit,
    onMoveGroup: (String) -> Unit,
    onAskDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
    onCancelDelete: () -> Unit,
) {
    // Keyed on the server's group, so the typed value resets when the bridge reports a new group
    // for this node.
    val group = remember(server.group) { mutableStateOf(server.group) }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).clickable(onClick = onSelect)) {
                Text(server.name, color = StatusTheme.normalColor, fontWeight = FontWeight.Bold)
                Text("${server.address} • ${server.distro} • ${server.profile.role}", color = StatusTheme.warningColor, style = MaterialTheme.typography.bodySmall)
            }
            Text("группа: ${server.group.ifBlank { "—" }}", color = StatusTheme.lowColor, style = MaterialTheme.typography.labelMedium)
        }
        if (selected) {
            OutlinedTextField(group.value, { group.value = it }, Modifier.fillMaxWidth(), label = { Text("Группа ${server.name}") },
                singleLine = true, colors = StatusTheme.textFieldColors())
            Row {
                // Moving is allowed only when no move is running, the text is not blank and its
                // trimmed form differs from the current group. For example, typing " web " for a
                // node already in "web" keeps the button off.
                TextButton(onClick = { onMoveGroup(group.value) }, enabled = !moving && group.value.isNotBlank() && group.value.trim() != server.group) {
                    ActionButtonLabel(1, moving)
                }
                // While the delete runs the button is disabled and its text changes to "Удаляем…".
                TextButton(onClick = onAskDelete, enabled = !deleting) { Text(if (deleting) "Удаляем…" else "Удалить ноду", color = StatusTheme.criticalColor) }
            }
        }
        // The confirmation is shown separately from selected, so it appears even when the card is
        // closed.
        if (confirming) {
            PlainText("Удалить ${server.name}? Агент будет снят с сервера.", StatusTheme.highColor)
            Row {
                TextButton(onClick = onConfirmDelete) { Text("Да, удалить ${server.name}", color = StatusTheme.criticalColor) }
                TextButton(onClick = onCancelDelete) { Text("Отмена") }
            }
        }
    }
}

/** Kind 7 clears a text; the other kinds open or close a section. */
class StateAction(state: MutableState<*>, private val kind: Int) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    private val state = state as MutableState<Any?>

    override fun invoke() {
        // Kind 7 needs a String state; every other kind needs a Boolean state, or the cast throws.
        if (kind == 7) state.value = "" else state.value = !(state.value as Boolean)
    }
}

/** Kind 0 opens or closes a node's card; kind 1 drops a pending delete. */
class NodeStateAction(private val server: ServerState, private val state: MutableState<String>, private val kind: Int) : () -> Unit {
    override fun invoke() {
        // Kind 0 toggles: if the state holds another name or "", this node opens; if it already
        // holds this node's name, the card closes to "". Any other kind always writes "".
        state.value = if (kind == 0 && state.value != server.name) server.name else ""
    }
}

/** Kind 0 asks to delete the node ([target] a ServerState); kind 1 copies the install command ([target] the clipboard). */
class StatusAction(
    private val target: Any,
    private val state: MutableState<String>,
    private val message: MutableState<String?>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        if (kind == 0) {
            // Storing the node's name in the state marks it as awaiting confirmation, and the old
            // message is cleared.
            state.value = (target as ServerState).name
            message.value = null
        } else {
            (target as ClipboardManager).setPrimaryClip(ClipData.newPlainText("install", state.value))
            message.value = "Команда скопирована."
        }
    }
}

/** A typed field of the new node; a command asked for the old values is dropped. */
class InputChangeAction(private val field: MutableState<String>, private val command: MutableState<String>, private val kind: Int) : (String) -> Unit {
    override fun invoke(value: String) {
        field.value = value
        // The command is cleared on every edit, so a command made for the earlier name or group
        // can no longer be copied.
        command.value = ""
    }
}

/** Deletes the node on the bridge (DeleteNodeAction); once it is gone it leaves the list. */
class NodeConfirmAction(
    private val server: ServerState,
    private val scope: CoroutineScope,
    private val deleting: MutableState<String>,
    private val confirming: MutableState<String>,
    private val message: MutableState<String?>,
    private val nodes: MutableState<OverviewState>,
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        // The confirmation is closed and the deleting marker set before the coroutine starts, so
        // the card switches to "Удаляем…" at once.
        confirming.value = ""
        deleting.value = server.name
        scope.launch {
            // DeleteNodeAction is cast to the block type and run on the IO dispatcher, with only
            // the node name set.
            val result = withContext(Dispatchers.IO, DeleteNodeAction(null, server.name, null) as suspend CoroutineScope.() -> SubmissionState)
            message.value = result.message
            // The node is removed from the list only when the bridge reports success. Otherwise it
            // stays, and the message explains why.
            if (result.ok) nodes.value = nodes.value.copy(servers = nodes.value.servers.filter { it.name != server.name })
            // The marker is cleared whether or not the delete succeeded.
            deleting.value = ""
        }
    }
}

/** Asks the bridge for a one-shot install command for the typed node name and group. */
class InstallRequestAction(
    private val scope: CoroutineScope,
    private val nodeName: MutableState<String>,
    private val group: MutableState<String>,
    private val command: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
) : () -> Unit {
    // ReportLoader writes only the command and the message it is given, both never null, and false.
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        // busy is raised before the launch so the button is disabled before the coroutine runs.
        busy.value = true
        scope.launch(block = ReportLoader(nodeName as MutableState<String?>, group as MutableState<String?>, message, command as MutableState<String?>, busy as MutableState<Boolean?>))
    }
}

/** Renames a group across its nodes (renameGroup), its progress in [progress]. */
class MoveGroupAction(
    private val scope: CoroutineScope,
    private val sourceGroup: MutableState<String>,
    private val newGroup: MutableState<String>,
    private val running: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val onDone: () -> Unit,
    private val nodes: MutableState<OverviewState>,
    private val progress: MutableState<String>,
    private val summary: MutableState<String>,
) : () -> Unit {
    /**
     * This fraction belongs to the action instance and is handed to renameGroup.
     */
    private val fraction = mutableStateOf(0f)

    override fun invoke() {
        // Each run starts by marking itself running and clearing the previous message and summary.
        running.value = true
        message.value = null
        summary.value = ""
        scope.launch {
            // Both group names are trimmed before the rename, so surrounding spaces never reach
            // renameGroup.
            renameGroup(sourceGroup.value.trim(), newGroup.value.trim(), onDone, nodes, fraction, progress, summary, running, sourceGroup, newGroup)
            // Runs after renameGroup returns. A blank summary shows no message.
            message.value = summary.value.ifBlank { null }
        }
    }
}

/** The node manager's field labels and button faces. */
object NodeManagerSingletons {
    /**
     * Holding these composable lambdas in an object means every screen reuses the same instances
     * instead of building new ones on each recomposition.
     */
    val groupNameLabel: @Composable () -> Unit = { Text("Новое имя группы") }
    val installCommandLabel: @Composable () -> Unit = { Text("Имя ноды") }
    val installCommandError: @Composable () -> Unit = { Text("Буквы, цифры, точка, _ или -; до 63 знаков") }
    val newNodeIpLabel: @Composable () -> Unit = { Text("Группа по умолчанию") }
    val copyButtonContent: @Composable RowScope.() -> Unit = { Text("Копировать") }
    val shareButtonContent: @Composable RowScope.() -> Unit = { Text("Поделиться") }
}
