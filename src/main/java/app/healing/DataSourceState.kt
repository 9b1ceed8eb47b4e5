/*
 * Holds, as plain values, the contract, data mode, sources, transport status, and snapshot and
 * cache ages in seconds.
 */
package app.healing

data class DataSourceState(
    val contractVersion: String,
    val dataMode: String,
    val metricsSource: String?,
    val incidentsSource: String?,
    val incidentsAge: String?,
    val transportStatus: String,
    val transportNote: String,
    val snapshotGeneratedAt: String,
    val snapshotAgeSec: Long,
    val cacheAgeSec: Long
)
