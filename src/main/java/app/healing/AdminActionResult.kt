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
)
