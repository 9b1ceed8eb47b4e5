/*
 * Holds one node's resource samples over a time window measured in seconds.
 */
package app.healing

data class ResourceHistoryState(val node: String, val windowSeconds: Int, val points: List<ResourcePoint>)
