/*
 * Carries a patch report: per-node results, summary counts, generation time and an optional error.
 */
package app.healing

data class PatchReportState(
    val nodes: List<PatchNodeResult>,
    val totalNodes: Int,
    val nodesWithUpdates: Int,
    val totalPackages: Int,
    val securityCount: Int,
    val generatedAt: String,
    val error: String?,
)
