/*
 * Holds the full snapshot of one incident as a single immutable value: identity, classification,
 * analysis text and hint lists, approval needs, optional storage and network analyses, the last
 * action and its results, the audit trail and seen times.
 */
package app.healing

/**
 * All 35 fields are required and only the two suspect analyses may be null; timestamps stay
 * strings, and updates go through copy().
 */
data class IncidentState(
    val incidentId: String,
    val serverName: String,
    val rawProblemClass: String,
    val problemClass: String,
    val serviceVersion: String,
    val serviceName: String,
    val status: String,
    val severity: String,
    val confidence: String,
    val authBackend: String,
    val domainName: String,
    val failureReason: String,
    val automationLevel: String,
    val k8sCertScope: String,
    val k8sMissingTlsPaths: List<String>,
    val summary: String,
    val recommendation: String,
    val evidence: List<String>,
    val portAdvice: List<String>,
    val credentialHint: List<String>,
    val requiresApproval: Boolean,
    val approvalCategory: String,
    val approvalReason: String,
    val source: String,
    val storageSuspect: AnalysisState?,
    val networkSuspect: AnalysisState?,
    val lastAction: ActionRunState,
    val lastActionStatus: String,
    val lastVerifyStatus: String,
    val lastActionAt: String,
    val remediationState: String,
    val auditTrail: List<AuditEntryState>,
    val firstSeenAt: String,
    val lastSeenAt: String,
    val relativeSeen: String
)
