/*
 * Holds one report event; kind and severity may be null.
 */
package app.healing

data class ReportEvent(
    val title: String,
    val detail: String,
    val time: String,
    val repeat: Int,
    val kind: String?,
    val severity: String?,
)
