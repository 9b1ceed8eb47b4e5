/*
 * Patch check outcome for one server, with packages and an optional error.
 */
package app.healing

data class PatchNodeResult(
    val serverName: String,
    val group: String,
    val distro: String,
    val pkgManager: String,
    val packages: List<PatchPackage>,
    val error: String?,
)
