/*
 * Clamps a run's progress to 0..1 before storing it, so 1.25 becomes 1.
 */
package app.healing

import androidx.compose.runtime.MutableState

/** Stores the share of a run that is done for its progress bar, held within 0..1 (5 of 4 shows as full). */
fun updateProgress(value: Float, progress: MutableState<Float>) {
    progress.value = value.coerceIn(0f, 1f)
}
