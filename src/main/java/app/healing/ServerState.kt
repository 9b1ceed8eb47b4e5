package app.healing

import java.time.Instant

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
    val adminActions: List<AdminActionState>,
    val incidents: List<IncidentState>,
    val freshness: FreshnessState = FreshnessState(),
)

/** Sort key: the worst health first (critical or offline, then degraded or warning, then the rest). */
fun ServerState.healthValue(): Int = healthRank(health)

fun healthRank(health: String): Int =
    when (health.trim().lowercase()) {
        "critical", "down", "offline", "error" -> 0
        "degraded", "warning", "warn" -> 1
        else -> 2
    }

/** Newest time the server reports, from its last update or its incidents; 0 when none parses. */
fun ServerState.latestMs(): Long =
    (listOf(lastUpdated) + incidents.map { it.lastSeenAt })
        .mapNotNull { runCatching { Instant.parse(it.trim()).toEpochMilli() }.getOrNull() }
        .maxOrNull() ?: 0L

fun ServerState.underAutopilot(): Boolean = automation.globalMode.trim().lowercase() == "auto"

/** The server's name as list keys (ItemLabelMapper) and selections (SelectionToggleAction) name it. */
val ServerState.serverName: String get() = name

/** A fleet node as the node screens name it: the server itself. */
typealias ServerNode = ServerState

/** A node's id is its server name. */
val ServerState.id: String
    get() = name

/** The node's host address; "" when the bridge gave none. */
val ServerState.hostOrEmpty: String
    get() = address
