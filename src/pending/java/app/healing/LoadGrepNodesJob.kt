package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Publish the incident snapshot for [scope] to [snapshot]; with no scope or
 * with any filter active, an empty snapshot is published instead.
 */
private class LoadGrepNodesJob(
    private val snapshot: MutableState<IncidentSnapshot>,
    private val baseUrl: String,
) {
    suspend fun run(
        scope: String?,
        filter: FilterSettings?,
        onlyIssues: Boolean,
        onlyInactive: Boolean,
        extraFilterActive: Boolean,
    ) {
        // Any active filter publishes an empty snapshot and makes no network call.
        val result = if (scope == null || filter != null || onlyIssues || onlyInactive || extraFilterActive) {
            IncidentSnapshot()
        } else {
            withContext(Dispatchers.IO) {
                IncidentSnapshotFetcher(scope, baseUrl).fetch()
            }
        }
        // Published after the IO switch returns, on the caller's context.
        snapshot.value = result
    }
}
