/*
 * Suspending task that waits one minute, then calls onExpired only if tokenState is still false.
 */
package app.healing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState

class DelayedExpiry(
    private val onExpired: () -> Unit,
    private val tokenState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        delay(60_000)
        if (!tokenState.value) {
            onExpired()
        }
    }
}
