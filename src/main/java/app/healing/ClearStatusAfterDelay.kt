package app.healing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun clearStatusAfterDelay(status: MutableState<String?>) {
    // Returns at once when no status is set; otherwise clears it after 3.5 seconds.
    if (status.value == null) {
        return
    }
    delay(3500)
    status.value = null
}

/**
 * Clears [status] 3.5 s after it was set; a newer status restarts the wait, so each one is shown
 * in full.
 */
@Composable
internal fun ClearStatusAfterDelay(status: MutableState<String?>) {
    LaunchedEffect(status.value) { clearStatusAfterDelay(status) }
}
