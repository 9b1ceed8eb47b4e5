/*
 * Shows the node manager inside an untitled section, handing it every state holder, list, scope
 * and Android service it receives. The function keeps no state of its own. Each MutableState
 * belongs to the caller, so any dialog flag, filter, selection or error that the node manager
 * writes is seen by the caller on its next read. The only order it imposes is that the manager's
 * content is drawn inside the section's body.
 */
package app.healing

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Every parameter is forwarded under the same name. Adding an input to the node manager means
 * adding it here and at every caller.
 */
@Composable
internal fun ServerDetailsContent(
    nodes: MutableState<OverviewState>,
    showManageDialog: MutableState<Boolean>,
    showRenameDialog: MutableState<Boolean>,
    sourceGroups: List<String>,
    host: CoroutineScope,
    onMoveGroup: () -> Unit,
    targetGroup: MutableState<String>,
    groupName: MutableState<String>,
    isMoveEnabled: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    nodeFilter: MutableState<String>,
    nodeSelection: MutableState<String>,
    showNodeList: MutableState<Boolean>,
    filteredNodes: List<ServerState>,
    searchQuery: MutableState<String>,
    scrollState: MutableIntState,
    selectedName: MutableState<String>,
    ipFilter: MutableState<String>,
    osFilter: MutableState<String>,
    roleFilter: MutableState<String>,
    showAddNode: MutableState<Boolean>,
    installCommand: MutableState<String>,
    newNodeHost: MutableState<String>,
    newNodeIp: MutableState<String>,
    showInstallPrompt: MutableState<Boolean>,
    clipboard: ClipboardManager,
    context: Context,
) {
    // A null title draws the section's frame with no heading above the node manager.
    Section(title = null) {
        // NodeManagerContent is given the state holders and returns a composable function. The
        // trailing call invokes it at once inside the section. Without that call, nothing would be
        // drawn.
        NodeManagerContent(
            nodes = nodes,
            showManageDialog = showManageDialog,
            showRenameDialog = showRenameDialog,
            sourceGroups = sourceGroups,
            host = host,
            onMoveGroup = onMoveGroup,
            targetGroup = targetGroup,
            groupName = groupName,
            isMoveEnabled = isMoveEnabled,
            errorMessage = errorMessage,
            nodeFilter = nodeFilter,
            nodeSelection = nodeSelection,
            showNodeList = showNodeList,
            filteredNodes = filteredNodes,
            searchQuery = searchQuery,
            scrollState = scrollState,
            selectedName = selectedName,
            ipFilter = ipFilter,
            osFilter = osFilter,
            roleFilter = roleFilter,
            showAddNode = showAddNode,
            installCommand = installCommand,
            newNodeHost = newNodeHost,
            newNodeIp = newNodeIp,
            showInstallPrompt = showInstallPrompt,
            clipboard = clipboard,
            context = context,
        )()
    }
}
