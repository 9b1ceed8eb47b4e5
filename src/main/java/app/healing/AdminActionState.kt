/*
 * Describes one admin action: its texts, risk level, kind, target service unit and whether it
 * needs confirmation.
 */
package app.healing

data class AdminActionState(
    val id: String,
    val title: String,
    val description: String,
    val risk: String,
    val requiresConfirmation: Boolean,
    val kind: String,
    val serviceUnit: String,
)
