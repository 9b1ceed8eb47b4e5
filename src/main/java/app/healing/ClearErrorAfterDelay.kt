package app.healing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun clearErrorAfterDelay(error: MutableState<String?>) {
    // With no error set there is nothing to clear, so skip the 3.5-second wait.
    if (error.value == null) {
        return
    }
    delay(3500)
    error.value = null
}

/**
 * Clears [error] 3.5 s after it was set; a newer error restarts the wait, so each one is shown in
 * full.
 */
@Composable
internal fun ClearErrorAfterDelay(error: MutableState<String?>) {
    LaunchedEffect(error.value) { clearErrorAfterDelay(error) }
}
