package app.healing

/**
 * lastIncident is the only nullable field here.
 */
data class ReportState(
    val name: String,
    val health: String,
    val generatedAt: String,
    val lastIncident: LastIncident?,
    val serverGuidance: ServerGuidance,
    val recommendations: List<Recommendation>,
    val timeline: List<TimelineItem>,
    val dataSource: DataSource,
)
