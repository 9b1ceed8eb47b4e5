package app.healing

/**
 * categories maps each category name to its enabled flag.
 */
private data class AutomationPolicyState(
    val globalMode: String,
    val requireConfirmationForCritical: Boolean,
    val categories: Map<String, Boolean>,
    val updatedAt: String,
)
