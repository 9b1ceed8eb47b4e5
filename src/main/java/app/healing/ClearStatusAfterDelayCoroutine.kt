package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun clearStatusAfterDelay(statusMessage: MutableState<String?>) {
    // A null message needs no clearing; otherwise it is removed after four seconds.
    if (statusMessage.value != null) {
        delay(4000)
        statusMessage.value = null
    }
}
