/*
 * Builds a pending report export for one timeline entry from the server's incidents and the bridge
 * base URL. It stores the export in resultState and then passes its file name to the listener.
 */
package app.healing

import androidx.compose.runtime.MutableState

private suspend fun reloadJob(
    config: ServerState,
    source: TimelineEntryState,
    listener: ReloadListener,
    resultState: MutableState<PendingReportExport?>
) {
    val incidents = config.incidents
    val baseUrl = HealingBridge.baseUrl
    val pending = preparePendingReportExport(config, source, incidents, baseUrl)
    // The state is set before the listener is called, so the listener can already read the export.
    resultState.value = pending
    listener.onComplete(pending.fileName)
}

/** Puts [source]'s packet into [resultState] and hands its file name to [listener] (reloadJob). */
suspend fun runReloadJob(config: ServerState, source: TimelineEntryState, listener: ReloadListener, resultState: MutableState<PendingReportExport?>) =
    reloadJob(config, source, listener, resultState)
