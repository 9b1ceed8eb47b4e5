package app.healing

/**
 * A guidance block (server guidance, storage or network analysis, incident suspects); blank fields
 * and empty lists mean the bridge sent nothing for them.
 */
data class AnalysisState(
    val primaryClass: String,
    val severity: String,
    val risk: String,
    val summary: String,
    val recommendation: String,
    val actionPlan: List<String>,
    val evidenceSummary: List<String>,
)
