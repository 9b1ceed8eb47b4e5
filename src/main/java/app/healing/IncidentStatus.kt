/*
 * Classifies a status as unresolved when it is not in the resolved set. Matching ignores case and
 * surrounding spaces.
 */
package app.healing

object IncidentStatus {
    val resolvedStatuses = setOf(
        "исправлено",
        "remediated",
        "resolved",
        "closed",
        "fixed",
        "",
    )

    fun isUnresolved(status: String?): Boolean {
        // A null status becomes empty. For example, " Fixed " normalizes to "fixed", which counts
        // as resolved.
        val normalized = status?.trim()?.lowercase().orEmpty()
        return normalized !in resolvedStatuses
    }
}
