/*
 * Publishes an incident snapshot to a Compose state. If either argument is null it writes an empty
 * IncidentSnapshot; otherwise it fetches one for the scope on the IO dispatcher.
 * loadIncidentSnapshot passes the server name as scope and the incident id as pattern.
 */
package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load the incident snapshot for [scope] once both a scope and a pattern are
 * set; otherwise publish an empty snapshot to [snapshot].
 */
private class IncidentSnapshotLoader(
    private val snapshot: MutableState<IncidentSnapshot>,
    private val baseUrl: String,
) {
    suspend fun run(scope: String?, pattern: String?) {
        // Only scope is passed to the fetch. pattern just decides whether a fetch happens.
        val result = if (scope == null || pattern == null) {
            IncidentSnapshot()
        } else {
            withContext(Dispatchers.IO) {
                IncidentSnapshotFetcher(scope, baseUrl).fetch()
            }
        }
        // The state is written after withContext returns, so the write happens on the caller's
        // context and not on the IO thread.
        snapshot.value = result
    }
}

/** Loads [serverName]'s incident snapshot into [snapshot] once an incident is opened ([incidentId] set). */
suspend fun loadIncidentSnapshot(snapshot: MutableState<IncidentSnapshot>, baseUrl: String, serverName: String?, incidentId: String?) =
    IncidentSnapshotLoader(snapshot, baseUrl).run(serverName, incidentId)
