/*
 * Fills a lazy list in fixed order: header, status summary and server panel as single items, then
 * either one empty-state card or one card per incident. Incidents pass through visibleIncidents
 * first. Each card is keyed by incident id, so ids must be unique within that list.
 */
package app.healing

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class IncidentListBuilder(
    private val onRefresh: () -> Unit,
    private val onAction: (String, String) -> Unit,
    private val scope: CoroutineScope,
    private val panelState: MutableState<Boolean>,
    private val detailState: MutableState<Boolean>,
    private val context: Context,
    private val launcher: d.g_2,
    private val config: HealingConfig,
    private val state: HealingState,
) : LazyListScope.() -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.item {
            HealingHeader(config, onRefresh)
        }
        listScope.item {
            StatusSummary(state)
        }
        listScope.item {
            ServerPanel(
                onRefresh,
                onAction,
                scope,
                panelState,
                detailState,
                context,
                launcher,
                config,
                state,
            )
        }

        val incidentItems = visibleIncidents(state.incidents)
        // The empty card shows whenever visibleIncidents returns nothing, even if state.incidents
        // itself is not empty.
        if (incidentItems.isEmpty()) {
            listScope.item {
                EmptyIncidentsCard()
            }
        } else {
            listScope.items(incidentItems, key = { incident -> incident.id }) { item ->
                IncidentCard(item, config)
            }
        }
    }
}
