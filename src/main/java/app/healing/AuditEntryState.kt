/*
 * Holds one audit entry as a stage name and its message text.
 */
package app.healing

data class AuditEntryState(
    val stage: String,
    val message: String,
)
