package app.healing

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
