/*
 * Draws a collapsible node-management panel with Jetpack Compose, using only state handed in
 * through the constructor. The outer header toggles showManageDialog. While it is true, three more
 * sections appear, each with its own toggle: a bulk group move, a searchable node list, and adding
 * a node by install command. invoke() itself never assigns a value. It reads the holders and
 * passes the same holders to callback objects such as MoveGroupAction and InstallRequestAction, so
 * whatever those objects write is read back here on the next recomposition. The error banner at
 * the bottom sits outside every toggle and appears whenever errorMessage is non-null.
 */
package app.healing

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is a reference owned by the caller, so two instances built from the same holders
 * draw and change the same panel. sourceGroups and filteredNodes are plain lists rather than
 * observed state. Changes to them show only when invoke() runs again with the new values.
 */
class NodeManagerContent(
    val nodes: MutableState<OverviewState>,
    val showManageDialog: MutableState<Boolean>,
    val showRenameDialog: MutableState<Boolean>,
    val sourceGroups: List<String>,
    val host: CoroutineScope,
    val onMoveGroup: () -> Unit,
    val targetGroup: MutableState<String>,
    val groupName: MutableState<String>,
    val isMoveEnabled: MutableState<Boolean>,
    val errorMessage: MutableState<String?>,
    val nodeFilter: MutableState<String>,
    val nodeSelection: MutableState<String>,
    val showNodeList: MutableState<Boolean>,
    val filteredNodes: List<ServerState>,
    val searchQuery: MutableState<String>,
    val scrollState: MutableIntState,
    val selectedName: MutableState<String>,
    val ipFilter: MutableState<String>,
    val osFilter: MutableState<String>,
    val roleFilter: MutableState<String>,
    val showAddNode: MutableState<Boolean>,
    val installCommand: MutableState<String>,
    val newNodeHost: MutableState<String>,
    val newNodeIp: MutableState<String>,
    val showInstallPrompt: MutableState<Boolean>,
    val clipboard: ClipboardManager,
    val context: Context,
) {
    /**
     * The operator lets a caller draw the panel as content(). It must be called during composition
     * because it uses remember and composable children.
     */
    @Composable
    operator fun invoke() {
        // The 12.dp spacing applies between the headers, the expanded sections and the banner,
        // since all of them are direct children of this column.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The count comes from nodes.value.servers, the full list, not from filteredNodes. This
            // header stays visible even when the management section is collapsed.
            SectionHeader(
                "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u043d\u043e\u0434\u0430\u043c\u0438",
                nodes.value.servers.size.toString() + " " + StatusTheme.pluralizeNode(nodes.value.servers.size) +
                    " \u0432 \u0441\u043f\u0438\u0441\u043a\u0435",
                nodes.value.servers.size.toString(),
                showManageDialog.value,
                remember { StateAction(showManageDialog, 8) },
            )
            // All sections below the first header live in this branch. Collapsing it removes their
            // remembered callbacks from composition, and reopening it builds them again.
            if (showManageDialog.value) {
                // Unlike the other headers, this one passes a fixed text as its third argument
                // instead of a count.
                SectionHeader(
                    "\u041f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435 \u0433\u0440\u0443\u043f\u043f",
                    "\u043c\u0430\u0441\u0441\u043e\u0432\u043e \u043f\u0435\u0440\u0435\u043d\u0435\u0441\u0442\u0438 \u043d\u043e\u0434\u044b \u0438\u0437 \u043e\u0434\u043d\u043e\u0439 \u0433\u0440\u0443\u043f\u043f\u044b \u0432 \u0434\u0440\u0443\u0433\u0443\u044e",
                    "\u0413\u0420\u0423\u041f\u041f\u0410",
                    showRenameDialog.value,
                    remember { StateAction(showRenameDialog, 5) },
                )
                // The rename controls render only while both showManageDialog and showRenameDialog
                // are true.
                if (showRenameDialog.value) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // With no source groups, the label and dropdown are skipped and
                        // targetGroup keeps whatever it already holds. canMove still needs it to
                        // be non-blank, so in that case the button stays disabled unless a value
                        // was set earlier.
                        if (sourceGroups.isNotEmpty()) {
                            Text(
                                "\u0418\u0441\u0445\u043e\u0434\u043d\u0430\u044f \u0433\u0440\u0443\u043f\u043f\u0430",
                                color = StatusTheme.warningColor,
                                fontFamily = FontFamily.Monospace,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            // The dropdown shows targetGroup as the current choice and writes each
                            // pick back into it through StateSetter. canMove then compares that
                            // pick with groupName.
                            GroupDropdown(
                                sourceGroups,
                                targetGroup.value,
                                remember { StateSetter(targetGroup, 5) },
                                null,
                            )
                        }
                        // Example for canMove: targetGroup " web " and groupName "web" both trim
                        // to "web", so the button stays disabled. "web" and "db" differ, so it is
                        // enabled as long as isMoveEnabled is false.
                        OutlinedTextField(
                            value = groupName.value,
                            onValueChange = remember { StateSetter(groupName, 6) },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                            label = NodeManagerSingletons.groupNameLabel,
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = StatusTheme.textFieldColors(),
                        )
                        // Enabled only when idle and both names are filled in and differ after trimming
                        val canMove = !isMoveEnabled.value &&
                            !targetGroup.value.isBlank() &&
                            !groupName.value.isBlank() &&
                            targetGroup.value.trim().toString() != groupName.value.trim().toString()
                        // The callback is rebuilt only when host, nodes or onMoveGroup changes.
                        // The other holders are captured once, so the caller must keep passing the
                        // same MutableState objects or the callback goes on writing to the old
                        // ones.
                        Button(
                            onClick = remember(host, nodes, onMoveGroup) {
                                // MoveGroupAction gets isMoveEnabled, nodeFilter and errorMessage
                                // as well as the names. These are the same holders that canMove,
                                // the progress text below and the bottom banner read.
                                MoveGroupAction(
                                    host,
                                    targetGroup,
                                    groupName,
                                    isMoveEnabled,
                                    errorMessage,
                                    onMoveGroup,
                                    nodes,
                                    nodeFilter,
                                    nodeSelection,
                                )
                            },
                            enabled = canMove,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = StatusTheme.lowColor,
                                contentColor = Color.White,
                            ),
                        ) {
                            // ActionButtonContent is built from the same isMoveEnabled flag that
                            // disables the button, and the trailing () draws it at once as the
                            // button body.
                            ActionButtonContent(isMoveEnabled, 0)()
                        }
                        // renameGroup writes its progress ("n/m: node") into nodeFilter.
                        if (isMoveEnabled.value) Text(nodeFilter.value, color = StatusTheme.warningColor, style = MaterialTheme.typography.bodySmall)
                    }
                }

                // The badge shows the size of the full server list, not of filteredNodes, so it
                // does not change while a search is active.
                SectionHeader(
                    "\u0421\u043f\u0438\u0441\u043e\u043a \u043d\u043e\u0434",
                    "\u0438\u043c\u044f \u2022 IP \u2022 \u041e\u0421 \u2022 \u0440\u043e\u043b\u044c",
                    nodes.value.servers.size.toString(),
                    showNodeList.value,
                    remember { StateAction(showNodeList, 6) },
                )
                // Only the list section reads searchQuery and filteredNodes, so with it collapsed
                // none of the cards are composed.
                if (showNodeList.value) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // SearchField gets a setter and a separate action, both bound to
                        // searchQuery. Reading scrollState.intValue here subscribes this panel to
                        // scroll changes, so each change recomposes it.
                        SearchField(
                            searchQuery.value,
                            remember { StateSetter(searchQuery, 7) },
                            remember { StateAction(searchQuery, 7) },
                            scrollState.intValue,
                        )
                        // A blank query shows only the filtered count. Otherwise it shows the
                        // filtered count against the total from nodes.value.servers, for example 3
                        // of 12.
                        Text(
                            if (searchQuery.value.isBlank()) {
                                // This branch never mentions the total, so when no query is typed,
                                // filteredNodes and nodes.value.servers can differ in size without
                                // that showing.
                                filteredNodes.size.toString() +
                                    " \u043d\u043e\u0434 \u0432 \u0441\u043f\u0438\u0441\u043a\u0435. \u041e\u0442\u043a\u0440\u044b\u0432\u0430\u0439 \u0442\u043e\u043b\u044c\u043a\u043e \u0442\u0443, \u043a\u043e\u0442\u043e\u0440\u0443\u044e \u0445\u043e\u0447\u0435\u0448\u044c \u043f\u0435\u0440\u0435\u043d\u0435\u0441\u0442\u0438."
                            } else {
                                "\u041d\u0430\u0439\u0434\u0435\u043d\u043e " + filteredNodes.size + " \u0438\u0437 " +
                                    nodes.value.servers.size + " \u043d\u043e\u0434."
                            },
                            color = StatusTheme.warningColor,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Each flag compares a single stored id with server.name, so at most one
                        // card per flag is marked as long as ids are unique.
                        for (server in filteredNodes) {
                            // These remember calls sit in a loop without key(), so their slots
                            // follow list position. Keying on server rebuilds a card's callbacks
                            // whenever a different server lands at that index.
                            NodeCard(
                                server,
                                selectedName.value == server.name,
                                ipFilter.value == server.name,
                                osFilter.value == server.name,
                                roleFilter.value == server.name,
                                remember(server) { NodeStateAction(server, selectedName, 0) },
                                remember(server, host, nodes, onMoveGroup) {
                                    // GroupChangeHandler is the only per-card callback also keyed
                                    // on host, nodes and onMoveGroup. NodeConfirmAction captures
                                    // host and nodes too, but it is keyed on server alone and
                                    // keeps the first ones it saw.
                                    GroupChangeHandler(
                                        server,
                                        host,
                                        ipFilter,
                                        errorMessage,
                                        onMoveGroup,
                                        nodes,
                                        selectedName,
                                    )
                                },
                                remember(server) { StatusAction(server, roleFilter, errorMessage, 0) },
                                remember(server) { NodeConfirmAction(server, host, osFilter, roleFilter, errorMessage, nodes) },
                                remember(server) { NodeStateAction(server, roleFilter, 1) },
                            )
                        }
                    }
                }

                // The "+" badge is fixed text, since this section adds a node rather than listing
                // existing ones.
                SectionHeader(
                    "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043d\u043e\u0434\u0443",
                    "\u043a\u043e\u043c\u0430\u043d\u0434\u0430 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438 \u0430\u0433\u0435\u043d\u0442\u0430",
                    "+",
                    showAddNode.value,
                    remember { StateAction(showAddNode, 9) },
                )
                if (showAddNode.value) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(
                            "\u0412\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u0435 \u043a\u043e\u043c\u0430\u043d\u0434\u0443 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435 \u2014 \u0430\u0433\u0435\u043d\u0442 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0441\u044f \u0438 \u0441\u0430\u043c \u0432\u044b\u0439\u0434\u0435\u0442 \u043d\u0430 \u0441\u0432\u044f\u0437\u044c. SSH-\u043f\u0430\u0440\u043e\u043b\u044c \u043d\u0435 \u043d\u0443\u0436\u0435\u043d.",
                            color = StatusTheme.warningColor,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // An empty field is not an error; only typed input that fails validation is
                        val isInvalid = !installCommand.value.isBlank() &&
                            !NodeNameValidator.isValid(installCommand.value.trim())
                        // Both input fields pass newNodeHost to InputChangeAction alongside their
                        // own holder. newNodeHost is the text shown in the result block below.
                        OutlinedTextField(
                            value = installCommand.value,
                            onValueChange = remember { InputChangeAction(installCommand, newNodeHost, 0) },
                            modifier = Modifier.fillMaxWidth(),
                            label = NodeManagerSingletons.installCommandLabel,
                            supportingText = if (isInvalid) NodeManagerSingletons.installCommandError else null,
                            isError = isInvalid,
                            singleLine = true,
                            colors = StatusTheme.textFieldColors(),
                        )
                        // The IP field has no validation of its own. Only installCommand feeds
                        // isInvalid.
                        OutlinedTextField(
                            value = newNodeIp.value,
                            onValueChange = remember { InputChangeAction(newNodeIp, newNodeHost, 1) },
                            modifier = Modifier.fillMaxWidth(),
                            label = NodeManagerSingletons.newNodeIpLabel,
                            singleLine = true,
                            colors = StatusTheme.textFieldColors(),
                        )
                        // The button is disabled while showInstallPrompt is true or the command
                        // fails validation. A blank command is not invalid, so the button is
                        // enabled when both fields are empty.
                        Button(
                            onClick = remember { InstallRequestAction(host, installCommand, newNodeIp, newNodeHost, showInstallPrompt, errorMessage) },
                            enabled = !showInstallPrompt.value && !isInvalid,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = StatusTheme.lowColor,
                                contentColor = Color.White,
                            ),
                        ) {
                            // As with the move button, the flag that disables this button also
                            // decides what the button shows.
                            ActionButtonContent(showInstallPrompt, 1)()
                        }
                        // The result block and its copy and share buttons appear only once
                        // newNodeHost holds non-blank text.
                        if (!newNodeHost.value.isBlank()) {
                            Text(
                                newNodeHost.value,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(StatusTheme.overlayColor)
                                    .padding(12.dp),
                                color = StatusTheme.lowColor,
                                fontFamily = FontFamily.Monospace,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Both buttons carry weight(1f), so they split the row's width evenly
                            // after the 8.dp gap.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // StatusAction is reused here with the clipboard in place of a
                                // server and selector 1, whereas each node card passes a server
                                // and 0. Any failure it reports would go through errorMessage to
                                // the banner below.
                                Button(
                                    onClick = remember(clipboard) {
                                        StatusAction(clipboard, newNodeHost, errorMessage, 1)
                                    },
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = StatusTheme.overlayColor,
                                        contentColor = StatusTheme.normalColor,
                                    ),
                                    content = NodeManagerSingletons.copyButtonContent,
                                )
                                // Sharing uses the Context captured when this callback was built.
                                // The callback is rebuilt only if a different context is passed.
                                Button(
                                    onClick = remember(context) { DeviceActionCallback(context, newNodeHost, 0) },
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = StatusTheme.overlayColor,
                                        contentColor = StatusTheme.normalColor,
                                    ),
                                    content = NodeManagerSingletons.shareButtonContent,
                                )
                            }
                        }
                    }
                }
            }
            // Copying the value into a local lets the null check smart-cast it. Kotlin cannot
            // smart-cast MutableState.value because each read may return something different.
            val message = errorMessage.value
            if (message != null) {
                StatusBanner("\u041d\u041e\u0414\u042b", message, Modifier.fillMaxWidth())
            }
        }
    }
}
