/*
 * Carries one admin action request: the server name, the action id and its package names.
 */
package app.healing

data class AdminActionSubmission(
    val serverName: String,
    val actionId: String,
    val packageNames: List<String>,
)
