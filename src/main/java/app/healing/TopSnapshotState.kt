package app.healing

/**
 * The TOP view of one server: load average and the process rows.
 */
data class TopSnapshotState(
    val serverName: String,
    val health: String,
    val loadAverage: String,
    val processes: List<ProcessStatState>,
    val freshness: FreshnessState,
)
