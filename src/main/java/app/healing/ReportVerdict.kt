/*
 * Immutable value holding a report's headline, health flag, counts and capped flag.
 */
package app.healing

data class ReportVerdict(val headline: String, val healthy: Boolean, val openCount: Int, val fixedCount: Int, val totalCount: Int, val capped: Boolean)
