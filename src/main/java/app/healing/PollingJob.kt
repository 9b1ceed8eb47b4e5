/*
 * Without a server name, this loop runs onTick every 10 s; with one, it only increments
 * attemptCounter every 20 s. It first waits one period and then runs until its coroutine is
 * cancelled.
 */
package app.healing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun pollingJob(
    serverName: String?,
    onTick: OverviewAction,
    stoppedState: MutableState<Boolean>,
    attemptCounter: MutableIntState
) {
    // stoppedState is read only here, so stopping later does not end the loop.
    if (stoppedState.value) return
    var tick: Long
    var waitTime = if (serverName == null) 10_000L else 20_000L
    delay(waitTime)
    while (true) {
        if (serverName == null) {
            onTick.run()
        } else {
            attemptCounter.intValue = attemptCounter.intValue + 1
        }
        waitTime = if (serverName == null) 10_000L else 20_000L
        tick = waitTime
        delay(tick)
    }
}
