/*
 * Holds a server name and an incident id that together identify one incident.
 */
package app.healing

data class IncidentDeepLink(
    val serverName: String,
    val incidentId: String
)
