package app.healing

/**
 * One admin job row of GET /api/admin/jobs; every field is the bridge's text.
 */
data class AdminJobItem(
    val contractVersion: String,
    val jobId: String,
    val serverKey: String,
    val serverName: String,
    val actionKey: String,
    val actionId: String,
    val title: String,
    val risk: String,
    val description: String,
    val verifyStatus: String,
    val verifySummary: String,
    val resolutionStatus: String,
    val resolutionSummary: String,
    val remediationState: String,
    val statusCode: String,
    val status: String,
    val message: String,
    val output: String,
    val error: String,
    val createdAt: String,
    val startedAt: String,
    val finishedAt: String,
)
