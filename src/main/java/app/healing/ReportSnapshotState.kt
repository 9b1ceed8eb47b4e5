/*
 * Pairs an optional report with its freshness, both defaulting for empty snapshots.
 */
package app.healing

data class ReportSnapshotState(
    val report: ReportState? = null,
    val freshness: FreshnessState = FreshnessState(),
)
