package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun connectionCheckJob(
    hostState: MutableState<String>,
    nameState: MutableState<String>,
    resultState: MutableState<GrepState?>,
    loadingState: MutableState<Boolean>
) {
    // Only the host is trimmed; the name is sent exactly as entered.
    val host = hostState.value.trim()
    val name = nameState.value
    val baseUrl = HealingBridge.baseUrl
    // The fetch runs on the IO dispatcher, and the result is written back on the caller's context.
    resultState.value = withContext(Dispatchers.IO) {
        FleetGrepFetcher(host, name, baseUrl)()
    }
    loadingState.value = false
}
