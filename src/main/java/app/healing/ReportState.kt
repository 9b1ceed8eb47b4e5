/*
 * Carries one server report: health, last incident, guidance, recommendations, timeline and data
 * origin.
 */
package app.healing

data class ReportState(
    val name: String,
    val health: String,
    val generatedAt: String,
    val lastIncident: LastIncidentState?,
    val serverGuidance: AnalysisState,
    val recommendations: List<String>,
    val timeline: List<TimelineEntryState>,
    val dataSource: DataSourceState,
)
