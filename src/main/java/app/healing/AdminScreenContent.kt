/*
 * Builds the admin screen's lazy list content. An instance is created with all of the screen's
 * state holders and callbacks, and when invoked on a LazyListScope it adds an intro item, a search
 * header, a feed section and a server details section. It holds only read-only references, and
 * every MutableState and callback is forwarded as the same reference, so the sections work on the
 * caller's state. The sort state goes to both the search header and the server details section.
 */
package app.healing

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AdminScreenContent(
    private val searchState: MutableState<String?>,
    private val sortState: MutableIntState,
    private val queryText: String,
    private val expanded: Boolean,
    private val onRefresh: () -> Unit,
    private val filterText: String,
    private val menuState: BridgeStatusState,
    private val headerTitle: String,
    private val onItemClick: (String) -> Unit,
    private val headerSubtitle: String,
    private val onDismiss: (String) -> Unit,
    private val footerText: String,
    private val onConfirm: (Boolean) -> Unit,
    private val onCancel: () -> Unit,
    private val context: Context,
    private val navigator: suspend (String) -> Unit,
    private val onBack: () -> Unit,
    private val nodes: MutableState<OverviewState>,
    private val manageOpen: MutableState<Boolean>,
    private val renameOpen: MutableState<Boolean>,
    private val groupNames: List<String>,
    private val scope: CoroutineScope,
    private val onNodesChanged: () -> Unit,
    private val sourceGroup: MutableState<String>,
    private val newGroup: MutableState<String>,
    private val renaming: MutableState<Boolean>,
    private val nodeMessage: MutableState<String?>,
    private val renameProgress: MutableState<String>,
    private val renameSummary: MutableState<String>,
    private val listOpen: MutableState<Boolean>,
    private val shownNodes: List<ServerState>,
    private val nodeQuery: MutableState<String>,
    private val selectedNode: MutableState<String>,
    private val movingNode: MutableState<String>,
    private val deletingNode: MutableState<String>,
    private val confirmDelete: MutableState<String>,
    private val addOpen: MutableState<Boolean>,
    private val nodeName: MutableState<String>,
    private val installCommand: MutableState<String>,
    private val defaultGroup: MutableState<String>,
    private val requesting: MutableState<Boolean>,
    private val clipboard: ClipboardManager,
) : Function1<LazyListScope, Unit> {
    // Each call adds four items without keys, so they are told apart only by their position in the
    // list.
    override fun invoke(lazyList: LazyListScope) {
        // The intro content is a shared object from AdminScreenSingletons, not one built on each
        // call.
        lazyList.item(content = AdminScreenSingletons.introItem)
        // Each item renders one section object, in the order below.
        lazyList.item(
            content = {
                AdminSearchHeader(0, searchState, sortState).get(this)
            },
        )
        // Arguments are positional and several parameters share a type, such as the five String
        // texts, so a swapped pair would still compile; keep this order in step with
        // FeedItemContent's parameters.
        lazyList.item(
            content = {
                FeedItemContent(
                    queryText,
                    expanded,
                    onRefresh,
                    filterText,
                    menuState,
                    headerTitle,
                    onItemClick,
                    headerSubtitle,
                    onDismiss,
                    footerText,
                    onConfirm,
                    onCancel,
                    context,
                    navigator,
                    onBack,
                ).get(this)
            },
        )
        // This section gets the same sortState instance as the search header, placed between
        // nodeQuery and selectedNode, and the same context as the feed section.
        lazyList.item(
            content = {
                ServerDetailsContent(
                    nodes,
                    manageOpen,
                    renameOpen,
                    groupNames,
                    scope,
                    onNodesChanged,
                    sourceGroup,
                    newGroup,
                    renaming,
                    nodeMessage,
                    renameProgress,
                    renameSummary,
                    listOpen,
                    shownNodes,
                    nodeQuery,
                    sortState,
                    selectedNode,
                    movingNode,
                    deletingNode,
                    confirmDelete,
                    addOpen,
                    nodeName,
                    installCommand,
                    defaultGroup,
                    requesting,
                    clipboard,
                    context,
                )
            },
        )
    }
}
