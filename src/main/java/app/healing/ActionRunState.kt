/*
 * Holds one playbook run's outcome, with status, error text and time all as strings.
 */
package app.healing

data class ActionRunState(
    val playbookId: String,
    val status: String,
    val errorMessage: String,
    val occurredAt: String,
)
