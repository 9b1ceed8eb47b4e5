/*
 * Holds a report's file name together with its text content.
 */
package app.healing

data class PendingReportExport(
    val fileName: String,
    val content: String,
)
