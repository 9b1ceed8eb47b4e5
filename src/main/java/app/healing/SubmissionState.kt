/*
 * Holds the result of a submission: a success flag and its message.
 */
package app.healing

internal data class SubmissionState(val ok: Boolean, val message: String)
