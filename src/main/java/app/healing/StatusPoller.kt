/*
 * Polls HealingBridge.fetchOverview on the IO dispatcher every 15 seconds until the coroutine is
 * cancelled. A null result keeps the previous overview instead of clearing it.
 */
package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class StatusPoller(
    private val overviewId: String,
    private val ignoreFlag: MutableState<Boolean>,
    private val overviewState: MutableState<OverviewState?>
) {
    suspend fun run() {
        // The flag is read only once, here; setting it later does not stop a loop that is already
        // running.
        if (ignoreFlag.value) return
        val fetched = withContext(Dispatchers.IO) { HealingBridge.fetchOverview(overviewId) }
        overviewState.value = fetched ?: overviewState.value
        delay(15_000L)
        while (true) {
            val next = withContext(Dispatchers.IO) { HealingBridge.fetchOverview(overviewId) }
            overviewState.value = next ?: overviewState.value
            delay(15_000L)
        }
    }
}
