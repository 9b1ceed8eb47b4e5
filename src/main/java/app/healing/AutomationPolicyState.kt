package app.healing

/**
 * categories maps each category name to its automation mode.
 */
data class AutomationPolicyState(
    val globalMode: String,
    val requireConfirmationForCritical: Boolean,
    val categories: Map<String, String>,
    val updatedAt: String,
)
