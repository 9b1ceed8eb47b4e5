/*
 * Holds a freshness mode, its label and a fetch time in milliseconds, with empty or zero defaults.
 */
package app.healing

data class FreshnessState(
    val mode: String = "",
    val label: String = "",
    val fetchedAtMs: Long = 0L
)
