/*
 * One upgradable package with installed and available versions plus a security flag.
 */
package app.healing

data class PatchPackage(
    val name: String,
    val currentVer: String,
    val availableVer: String,
    val security: Boolean,
)
