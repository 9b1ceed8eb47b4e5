/*
 * Holds one file's backup status: its paths, current hash, drift state, newest backup and version
 * count.
 */
package app.healing

data class CriticalBackupState(
    val path: String,
    val resolvedPath: String,
    val reason: String,
    val exists: Boolean,
    val currentSha256: String,
    val driftState: String,
    val latestBackupPath: String,
    val latestSha256: String,
    val sizeBytes: Long,
    val backedUpAt: String,
    val versionCount: Int
)
