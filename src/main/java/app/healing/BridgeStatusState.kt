/*
 * An immutable snapshot of bridge status as text fields plus target and cache counts.
 */
package app.healing

data class BridgeStatusState(
    val status: String,
    val listenAddr: String,
    val startedAt: String,
    val uptime: String,
    val targetsCount: Int,
    val cacheEntries: Int,
    val version: String,
)
