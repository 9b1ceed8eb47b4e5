package app.healing

/**
 * Groups a label, a one-line summary and a list of detail lines.
 */
data class CertificateBackupCoverage(
    val label: String,
    val summary: String,
    val lines: List<String>,
)
