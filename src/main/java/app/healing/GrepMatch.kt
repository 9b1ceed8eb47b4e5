/*
 * Pairs one matched line with the source it came from.
 */
package app.healing

data class GrepMatch(
    val line: String,
    val source: String
)
