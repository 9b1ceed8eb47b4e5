/*
 * Fields of a server's summary, all kept as plain strings.
 */
package app.healing

data class ServerSummaryState(
    val contractVersion: String,
    val nodeKey: String,
    val displayName: String,
    val groupKey: String,
    val roleKey: String,
    val healthCode: String,
    val transportCode: String,
)
