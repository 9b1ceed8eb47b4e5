/*
 * Holds a titled incident group's total and open counts and its latest incident.
 */
package app.healing

internal data class ReportIncidentGroup(
    val title: String,
    val count: Int,
    val openCount: Int,
    val latest: IncidentState,
)
