/*
 * Acts as a function on LazyListScope that adds the rows of an incident screen to a lazy list,
 * each row being a content object invoked inside an item. Five rows are always added in a fixed
 * order. The mode row, the manual input row and the row after the process card depend on the app
 * mode, showManual and the credential hint. The mutable states passed in are handed to the rows,
 * which share them for selection, editing and manual input.
 */
package app.healing

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

class HealingScreenContent(
    private val state: AppItem,
    private val uiState: IncidentState,
    private val showManual: Boolean,
    private val service: ServerState?,
    private val onRefresh: Action,
    private val selectedItem: MutableState<PrimaryItem?>,
    private val editState: MutableState<AppItem?>,
    private val onSelect: SuspendAction,
    private val manualInputState: MutableState<PrimaryItem?>,
    private val manualValue: MutableState<String>,
    private val onSave: Action,
    private val onCancel: Action,
    private val navigator: Any,
    private val context: Context,
    private val nameState: MutableState<String>,
    private val groupState: MutableState<String>,
    private val policyItems: MutableState<List<primaryModel>>,
    private val toggleState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(list: LazyListScope) {
        list.item {
            ItemContent(uiState, service, onRefresh, 1)()
        }
        // Skipped for a blank mode or one containing "LIVE"; for example "TEST" adds the row,
        // while "LIVE_2" does not.
        if (!state.mode.isBlank() && !state.mode.contains("LIVE")) {
            list.item { AppItemContent(2, state)() }
        }
        // True only when manual input is enabled and the status is still unresolved.
        val manualRequired = uiState.manualEnabled && IncidentStatus.isUnresolved(uiState.status)
        list.item { ServerHeaderRows(uiState, 1)() }
        list.item { ServerHeaderRows(uiState, 2)() }
        list.item { IncidentSelectionItem(uiState, manualRequired, selectedItem, editState, onSelect)() }
        if (showManual) {
            list.item { ProcessListItem(manualInputState, service, uiState, manualValue, 1)() }
        }
        list.item {
            ProcessCardContent(
                onSave = onSave,
                onCancel = onCancel,
                navigator = navigator,
                service = service,
                uiState = uiState,
                context = context,
                nameState = nameState
            )()
        }
        if (uiState.credentialHint.isNotEmpty()) {
            list.item { ItemContentLambda(uiState, groupState, policyItems, toggleState, editState, 0)() }
        }
    }
}
