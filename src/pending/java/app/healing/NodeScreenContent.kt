/*
 * Fills a lazy list with one of two layouts, chosen by which secondary constructor built the
 * instance. One is the node list, made of a header and a body. The other is one node's actions
 * screen, made of a section header, an action picker and an action form. The private primary
 * constructor holds the fields of both layouts as nullable. Each secondary constructor fills its
 * own fields and nulls the rest, and invoke relies on that pairing through non-null assertions.
 * The shared Boolean states, the package names and onBack pass through to whichever children get
 * built.
 */
package app.healing

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Variant 0 fills the node list, any other variant the actions screen of one node.
class NodeScreenContent private constructor(
    val variant: Int,
    val packageNames: List<String>,
    val onBack: () -> Unit,
    val expandedState: MutableState<Boolean>,
    val showDetails: MutableState<Boolean>,
    val sectionState: MutableState<Boolean>,
    val items: MutableState<Boolean>,
    val listState: MutableState<Boolean>,
    val nodes: List<ServerNode>?,
    val sort: MutableIntState?,
    val session: SessionInfo?,
    val coroutineScope: CoroutineScope?,
    val onRunAction: ((String, List<String>) -> Unit)?,
    val node: ServerNode?,
    val nodeId: MutableState<String>?,
    val filter: MutableState<Boolean>?,
    val stage: MutableState<FocusedNodeStage>?,
    val onSubmit: ((AdminActionSubmission) -> Unit)?,
) : (LazyListScope) -> Unit {
    /**
     * The list constructor sets variant 0 and supplies the nodes, sort, session, coroutine scope
     * and run-action callback. It leaves every single-node field null.
     */
    constructor(
        nodes: List<ServerNode>,
        expandedState: MutableState<Boolean>,
        sort: MutableIntState,
        session: SessionInfo,
        packageNames: List<String>,
        showDetails: MutableState<Boolean>,
        sectionState: MutableState<Boolean>,
        coroutineScope: CoroutineScope,
        onBack: () -> Unit,
        items: MutableState<Boolean>,
        listState: MutableState<Boolean>,
        onRunAction: (String, List<String>) -> Unit,
    ) : this(
        variant = 0,
        packageNames = packageNames,
        onBack = onBack,
        expandedState = expandedState,
        showDetails = showDetails,
        sectionState = sectionState,
        items = items,
        listState = listState,
        nodes = nodes,
        sort = sort,
        session = session,
        coroutineScope = coroutineScope,
        onRunAction = onRunAction,
        node = null,
        nodeId = null,
        filter = null,
        stage = null,
        onSubmit = null,
    )

    /**
     * The single-node constructor sets variant 1 and supplies the node, node id, filter, stage and
     * submit callback. It leaves the list-only fields null.
     */
    constructor(
        node: ServerNode,
        onBack: () -> Unit,
        packageNames: List<String>,
        expandedState: MutableState<Boolean>,
        showDetails: MutableState<Boolean>,
        sectionState: MutableState<Boolean>,
        items: MutableState<Boolean>,
        listState: MutableState<Boolean>,
        nodeId: MutableState<String>,
        filter: MutableState<Boolean>,
        stage: MutableState<FocusedNodeStage>,
        onSubmit: (AdminActionSubmission) -> Unit,
    ) : this(
        variant = 1,
        packageNames = packageNames,
        onBack = onBack,
        expandedState = expandedState,
        showDetails = showDetails,
        sectionState = sectionState,
        items = items,
        listState = listState,
        nodes = null,
        sort = null,
        session = null,
        coroutineScope = null,
        onRunAction = null,
        node = node,
        nodeId = nodeId,
        filter = filter,
        stage = stage,
        onSubmit = onSubmit,
    )

    /**
     * Each child is built once per call and added as its own lazy item, so the header and the
     * following parts occupy separate rows of the list.
     */
    override fun invoke(scope: LazyListScope) {
        when (variant) {
            0 -> {
                val header = NodeListHeader(nodes!!, expandedState, sort!!, 0)
                scope.item { header(this) }
                // The first nodes argument needs no assertion, because the nodes!! check above
                // smart-casts this stable property. The body gets the same sort state as the
                // header.
                val body = NodeListBody(
                    nodes,
                    session!!,
                    packageNames,
                    showDetails,
                    sectionState,
                    coroutineScope!!,
                    onBack,
                    items,
                    listState,
                    onRunAction!!,
                    sort,
                )
                scope.item { body(this) }
            }

            else -> {
                // Kind 1 selects the actions header, with onBack passed as its click handler.
                val header = NodeSectionHeader(node!!, onBack, 1)
                scope.item { header(this) }
                val picker = NodeActionPicker(
                    packageNames,
                    expandedState,
                    showDetails,
                    sectionState,
                    items,
                    listState,
                    nodeId!!,
                )
                scope.item { picker(this) }
                // The form receives the same nodeId state that was handed to the picker, so both
                // items share one value.
                val form = NodeActionForm(
                    nodeId,
                    filter!!,
                    stage!!,
                    showDetails,
                    sectionState,
                    onSubmit!!,
                    expandedState,
                    listState,
                    items,
                )
                scope.item { form(this) }
            }
        }
    }
}
