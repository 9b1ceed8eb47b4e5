/*
 * Callback whose kind picks the action: kind 0 casts its argument to an incident, any other kind
 * casts it to a server, and a different type throws ClassCastException.
 */
package app.healing

import androidx.compose.runtime.MutableState

private class ActionHandler(
    private val viewModel: AdminViewModel,
    private val decisionLoading: MutableState<Boolean?>,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(param: Any?) {
        when (kind) {
            0 -> {
                val incident = param as IncidentState
                // Marks the decision as loading, hides the sheet and titles the view after the
                // incident.
                decisionLoading.value = true
                viewModel.setSheetVisible(false)
                viewModel.setTitle(incidentTitle(incident))
            }
            else -> {
                val server = param as ServerState
                // Null rather than false leaves the loading state unset.
                decisionLoading.value = null
                with(viewModel) {
                    selectedItem.value = server.serverName
                    section.value = ReportTab.OVERVIEW
                    setTitle(null)
                }
            }
        }
    }
}
