/*
 * Feeds a produceState tick count: reset to 0, then, if retry is on and an endpoint exists, raised
 * by one every three seconds until cancelled.
 */
package app.healing

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

class PollCounter(
    private val retryEnabled: Boolean,
    private val endpoint: String?,
) : suspend (ProduceStateScope<Int>) -> Unit {
    override suspend fun invoke(state: ProduceStateScope<Int>) {
        state.value = 0
        if (!retryEnabled || endpoint == null) return
        delay(3_000)
        while (true) {
            state.value = state.value + 1
            delay(3_000)
        }
    }
}
