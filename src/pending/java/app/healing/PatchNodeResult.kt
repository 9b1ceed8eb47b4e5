package app.healing

import java.util.ArrayList

/**
 * One server's patch listing. error is nullable, while packages is always present.
 */
internal data class PatchNodeResult(
    val serverName: String,
    val group: String,
    val distro: String,
    val pkgManager: String,
    val packages: ArrayList<PatchPackage>,
    val error: String?,
)
