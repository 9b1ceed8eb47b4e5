/*
 * Holds one mounted filesystem's location, type and usage figures, all as strings.
 */
package app.healing

data class DiskMountState(
    val target: String,
    val source: String,
    val fsType: String,
    val size: String,
    val used: String,
    val avail: String,
    val usePct: String,
)
