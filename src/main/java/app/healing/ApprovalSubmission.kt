/*
 * Approval request for one server problem, with a 15-minute default lifetime.
 */
package app.healing

internal data class ApprovalSubmission(
    val serverName: String,
    val problemClass: String,
    val category: String,
    val ttlMinutes: Int = 15,
    val reason: String = "android_confirmation",
)
