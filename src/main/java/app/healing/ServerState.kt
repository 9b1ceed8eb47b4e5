package app.healing

/**
 * The summary defaults to all-blank fields and freshness to FreshnessState(), so callers that omit
 * either get placeholders rather than null.
 */
data class ServerState(
    val name: String,
    val group: String,
    val distro: String,
    val address: String,
    val health: String,
    val lastUpdated: String,
    val summary: ServerSummaryState = ServerSummaryState(
        contractVersion = "",
        nodeKey = "",
        displayName = "",
        groupKey = "",
        roleKey = "",
        healthCode = "",
        transportCode = "",
    ),
    val lastIncident: LastIncidentState?,
    val serverGuidance: AnalysisState,
    val profile: ServerProfileState,
    val dataSource: DataSourceState,
    val automation: AutomationPolicyState,
    val adminActions: List<AdminAction>,
    val incidents: List<IncidentState>,
    val freshness: FreshnessState = FreshnessState(),
)
