/*
 * Holds one server's grep matches, a truncation flag and an optional error.
 */
package app.healing

data class GrepNodeResult(
    val serverName: String,
    val group: String,
    val matches: List<GrepMatch>,
    val truncated: Boolean,
    val error: String?,
)
