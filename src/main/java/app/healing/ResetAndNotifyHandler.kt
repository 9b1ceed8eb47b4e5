/*
 * Acts as a two-argument callback whose behaviour depends on kind. Kinds 0 and 1 reset the Boolean
 * state to false and then forward URL and token. Any other kind clears the state and points a
 * ScreenState at the server's overview, titled by the incident.
 */
package app.healing

import androidx.compose.runtime.MutableState

/**
 * Kinds 0 and 1 need a (String, String) -> Unit callback. Other kinds need a ScreenState with
 * ServerState and IncidentState arguments. A wrong pairing throws ClassCastException.
 */
class ResetAndNotifyHandler(
    private val callback: Any,
    private val state: MutableState<*>,
    private val kind: Int,
) : (Any?, Any?) -> Unit {
    override fun invoke(first: Any?, second: Any?) {
        when (kind) {
            // The state is reset before the callback runs, so the callback already sees false.
            0 -> {
                val url = first as String
                val token = second as String
                (state as MutableState<Boolean?>).value = false
                (callback as (String, String) -> Unit).invoke(url, token)
                return Unit
            }

            // This branch behaves exactly like kind 0.
            1 -> {
                val url = first as String
                val token = second as String
                (state as MutableState<Boolean?>).value = false
                (callback as (String, String) -> Unit).invoke(url, token)
                return Unit
            }

            else -> {
                // The first argument must be a non-null ServerState, while the incident may be
                // null.
                val server = first as ServerState
                val incident = second as IncidentState?
                (state as MutableState<Any?>).value = null
                val screen = callback as ScreenState
                screen.server.value = server.name
                screen.section.value = AdminScreen.OVERVIEW
                // A null incident passes a null title.
                screen.setTitle(incident?.incidentId)
                return Unit
            }
        }
    }
}
