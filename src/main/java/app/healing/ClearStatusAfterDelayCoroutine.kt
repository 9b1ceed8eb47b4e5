package app.healing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun clearStatusAfterDelay(statusMessage: MutableState<String?>) {
    // A null message needs no clearing; otherwise it is removed after four seconds.
    if (statusMessage.value != null) {
        delay(4000)
        statusMessage.value = null
    }
}

/**
 * Clears [statusMessage] 4 s after it was set; a newer message restarts the wait, so each one is
 * shown in full.
 */
@Composable
internal fun ClearStatusMessageAfterDelay(statusMessage: MutableState<String?>) {
    LaunchedEffect(statusMessage.value) { clearStatusAfterDelay(statusMessage) }
}
