package app.healing

/**
 * Equality covers all six fields, so a status change gives an unequal value.
 */
data class AlertIncident(
    val id: String,
    val serverName: String,
    val problemClass: String,
    val severity: String,
    val status: String,
    val summary: String
)

/** The alert worker's name for a fetched incident (CallbackDispatcher kinds 0 and 1). */
typealias Incident = AlertIncident
