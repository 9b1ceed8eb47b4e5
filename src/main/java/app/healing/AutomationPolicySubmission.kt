/*
 * Pairs a server name with the automation policy values to submit.
 */
package app.healing

internal data class AutomationPolicySubmission(
    val serverName: String,
    val globalMode: String,
    val requireConfirmationForCritical: Boolean,
    val categories: Map<String, String>,
)
