/*
 * Returns the load and process snapshot for one server, trying four sources in turn: a cached
 * copy, a bridge request, stale caches, and finally an offline placeholder. The whole body runs on
 * Dispatchers.IO. A cached copy is used only when forceRefresh is false and it has a load average
 * or processes. Otherwise the bridge's /api/server/top answer is parsed, cached when not empty,
 * and stamped live. If the request or the parse fails, it logs the error and falls back to
 * processCache, then to the ServerState in statusCache, then to an OFFLINE state whose reason
 * depends on the exception type.
 */
package app.healing

import android.util.Log
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HealingBridge.fetchTopSnapshot(
        serverName: String,
        forceRefresh: Boolean = false,
        bridgeUrl: String
): TopSnapshotState =
        withContext(Dispatchers.IO) {
            // takeUnless drops the cached entry when forceRefresh is true, so a forced call always
            // goes to the bridge even if a cached copy exists.
            val cached = getCached(processCache, serverName, 15_000L)?.takeUnless { forceRefresh }
            if (cached != null) {
                // The cast relies on processCache holding TopSnapshotState values, which is what
                // putCached below stores. A cached snapshot with neither load nor processes falls
                // through to a fresh request.
                val snapshot = cached.value as TopSnapshotState
                // Only a snapshot with content is served from the cache
                if (snapshot.loadAverage.isNotBlank() || snapshot.processes.isNotEmpty()) {
                    // The freshness is restamped from fetchedAtMs, so the caller sees the age of the
                    // cached data, not a live status.
                    return@withContext snapshot.copy(freshness = warmStatus(cached.fetchedAtMs))
                }
            }
            // runCatching wraps both the request and the parse, so a malformed answer takes the
            // same fallback path as a lost connection.
            runCatching {
                val snapshot =
                        parseServerProcesses(
                                requestWithFallback(
                                        "/api/server/top?server_name=${URLEncoder.encode(serverName, Charsets.UTF_8.name())}",
                                        bridgeUrl,
                                        connectMs = 3_000,
                                        readMs = 12_000
                                )
                        )
                // Empty snapshots are not cached
                if (snapshot.loadAverage.isNotBlank() || snapshot.processes.isNotEmpty()) {
                    // The snapshot is cached before its freshness is replaced, and cache hits
                    // restamp it with warmStatus when they are read.
                    putCached(processCache, serverName, snapshot)
                }
                snapshot.copy(freshness = liveStatus())
            }.getOrElse { error ->
                Log.e("HealingBridge", "fetchTopSnapshot failed for $serverName", error)
                // Unlike the first lookup, this one passes no 15_000L argument, and its result is
                // returned even when it has no content.
                val stale = peekCached(processCache, serverName)
                if (stale != null) {
                    (stale.value as TopSnapshotState).copy(freshness = warmStatus(stale.fetchedAtMs))
                } else {
                    // Fall back to the load kept with the last deep server answer (no processes)
                    val overview = peekCached(statusCache, serverName)
                    if (overview != null) {
                        // Only the name, health and profile load average come from the server
                        // state, so this fallback never lists processes.
                        val server = overview.value as ServerState
                        TopSnapshotState(
                                server.name,
                                server.health,
                                server.profile.loadAverage,
                                emptyList(),
                                warmStatus(overview.fetchedAtMs)
                        )
                    } else {
                        // Timeouts and refused connections get fixed texts. Any other error uses
                        // its own message unless that message is null or blank.
                        val reason =
                                when (error) {
                                    is SocketTimeoutException -> "мост или нода не ответили вовремя"
                                    is ConnectException -> "нет связи с мостом"
                                    else ->
                                            error.message?.takeIf { it.isNotBlank() }
                                                    ?: "свежий снимок недоступен"
                                }
                        // The offline result has an empty health, load and process list, and a
                        // zero timestamp.
                        TopSnapshotState(
                                serverName,
                                "",
                                "",
                                emptyList(),
                                FreshnessState("OFFLINE", "Нет связи • $reason", 0L)
                        )
                    }
                }
            }
        }
