/*
 * Callback that acts on the view model by kind: kind 0 formats an incident and submits the text,
 * while any other kind stores a theme.
 */
package app.healing

class StateCallback(
    val state: AdminViewModel,
    val kind: Int,
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (this.kind) {
            0 -> {
                val incident = p1 as IncidentState
                val text = formatIncident(incident)
                state.submitText(text)
                return Unit
            }
            else -> {
                val theme = p1 as StatusTheme
                // Setting the state value triggers a recomposition of anything that reads the
                // theme.
                state.statusTheme.value = theme
                return Unit
            }
        }
    }
}
