/*
 * Snapshot of the latest incident, holding both an absolute and a relative last-seen string.
 */
package app.healing

data class LastIncidentState(
    val problemClass: String,
    val serviceVersion: String,
    val status: String,
    val severity: String,
    val summary: String,
    val recommendation: String,
    val lastSeenAt: String,
    val relativeSeen: String,
)
