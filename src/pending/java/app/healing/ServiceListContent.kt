/*
 * Adds the service overview rows to a lazy list. A process row and an active-incidents row always
 * come first, then the server list or, when there are no services, the fallback list. An incident
 * list comes last when the condition noted below holds. durationMs is passed to every row after
 * the first.
 */
package app.healing

import androidx.compose.foundation.lazy.LazyListScope

class ServiceListContent(
    private val services: List<ServerState>,
    private val fallbackItems: List<AppItem>,
    private val serviceFlows: List<ServiceFlowUi>,
    private val state: ServerState,
    private val onClick: Action,
    private val itemContent: (ServerState) -> Unit,
    private val durationMs: Long,
    private val onSwitch: SuspendAction,
    private val onStart: Action,
    private val onStop: Action,
    private val onRemove: Action,
    private val onRename: Action,
    private val onToggle: Action,
    private val selectedIndex: Int,
    private val emptyContent: (Int) -> Unit,
    private val healingItems: List<AppItem>,
    ) : (LazyListScope) -> Unit {
    override fun invoke(list: LazyListScope) {
        list.item {
            ProcessListItem(state, services, onClick, itemContent)()
        }
        list.item {
            ActiveIncidentsItem(durationMs, onSwitch, onStart, onStop, onRemove, onRename, onToggle)()
        }
        // When services and fallbackItems are both empty, neither list row is added; services win
        // when both have entries.
        if (services.isNotEmpty()) {
            list.item { ServerListItem(durationMs, state, services, selectedIndex, emptyContent)() }
        } else if (fallbackItems.isNotEmpty()) {
            list.item { FallbackListItem(durationMs, fallbackItems, emptyContent)() }
        }
        // Shown when the profile has workloads or some flow is not the healing agent's own
        if (state.profile.workloads.isNotEmpty() || serviceFlows.any { it.focus != "healing-agent" }) {
            list.item { IncidentListItem(healingItems, durationMs)() }
        }
    }
}
