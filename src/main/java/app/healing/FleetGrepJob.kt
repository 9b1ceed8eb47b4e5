/*
 * Runs one fleet log search from two text fields, then stores the result and clears the loading
 * flag in Compose state. The fields and the base URL are read first, the fetch runs on IO, and
 * both state writes happen back on the caller's context.
 */
package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The fleet log search: [hostState] holds the pattern and [nameState] the time window (1h, 24h,
 * 7d); the answer goes to [resultState], and [loadingState] is cleared when it is in.
 */
internal suspend fun fleetGrepJob(
    hostState: MutableState<String>,
    nameState: MutableState<String>,
    resultState: MutableState<GrepState?>,
    loadingState: MutableState<Boolean>
) {
    // Only the host is trimmed; the name is sent exactly as entered.
    val host = hostState.value.trim()
    val name = nameState.value
    // The base URL is read once here, before the switch to IO.
    val baseUrl = HealingBridge.baseUrl
    // The fetch runs on the IO dispatcher, and the result is written back on the caller's context.
    resultState.value = withContext(Dispatchers.IO) {
        FleetGrepFetcher(host, name, baseUrl)()
    }
    // Cleared only after the fetch returns normally.
    loadingState.value = false
}
