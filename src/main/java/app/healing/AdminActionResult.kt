package app.healing

/**
 * Admin action result; ok alone decides success, the rest is text.
 */
data class AdminActionResult(
    val ok: Boolean,
    val title: String,
    val output: String,
    val message: String,
    /** The job's last polled status ("completed", "failed", "running"...); blank when no job was polled. */
    val jobStatus: String = "",
) {
    /** The message over the output, as the agent's check and repair show them; the blank ones left out. */
    val messageAndOutput: String get() = listOf(message, output).filter { it.isNotBlank() }.joinToString("\n")
}
