/*
 * Holds one timeline event, with its times kept as preformatted strings rather than parsed values.
 */
package app.healing

data class TimelineEntryState(
    val kind: String,
    val incidentId: String,
    val title: String,
    val message: String,
    val severity: String,
    val problemClass: String,
    val occurredAt: String,
    val relativeTime: String,
)
