/*
 * Holds a disk's physical total as text plus per-mount states.
 */
package app.healing

data class DiskDetailState(
    val physicalTotal: String,
    val mounts: List<DiskMountState>,
)
