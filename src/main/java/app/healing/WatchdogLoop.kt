package app.healing

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

private suspend fun watchdogLoop(
    pendingAction: String?,
    verifyStrip: ActionsHost?,
    isRestarting: Boolean,
    isMutating: Boolean,
    watchKey: String?,
    tickCounter: MutableIntState
) {
    // Runs only with a pending action and no verify strip, restart or mutation; these are checked
    // once.
    if (pendingAction == null) return
    if (verifyStrip != null) return
    if (isRestarting) return
    if (isMutating) return
    while (true) {
        val waitTime = if (watchKey != null) 20_000L else 35_000L
        delay(waitTime)
        setTickCount(tickCounter, tickCounter.intValue + 1)
    }
}

/** Writes [value] into [state] (the watchdog's tick). */
fun setTickCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

/** The watchdog of a pending action: [tickCounter] grows every 20 s ([watchKey] set) or 35 s until the caller's effect ends. */
suspend fun runWatchdogLoop(pendingAction: String?, verifyStrip: ActionsHost?, isRestarting: Boolean, isMutating: Boolean, watchKey: String?, tickCounter: MutableIntState) =
    watchdogLoop(pendingAction, verifyStrip, isRestarting, isMutating, watchKey, tickCounter)
