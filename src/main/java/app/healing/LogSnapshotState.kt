/*
 * Groups a server's health, log sections and freshness into one snapshot.
 */
package app.healing

data class LogSnapshotState(
    val serverName: String,
    val health: String,
    val sections: List<LogSectionState>,
    val freshness: FreshnessState,
)
