/*
 * One titled log section: its unit, a summary and raw lines.
 */
package app.healing

data class LogSectionState(
    val title: String,
    val unit: String,
    val summary: String,
    val lines: List<String>,
)
