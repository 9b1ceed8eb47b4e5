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
            // forceRefresh drops any fresh cache hit, so a forced call always goes to the bridge.
            val cached = readFreshCache(logCache, serverName, 15_000L)?.takeUnless { forceRefresh }
            if (cached != null) {
                val snapshot = cached.value
                // Only a snapshot with content is served from the cache
                if (snapshot.summary.isNotBlank() || snapshot.processes.isNotEmpty()) {
                    // The freshness is restamped from storedAt, so the caller sees the age of the
                    // cached data, not a live status.
                    return@withContext snapshot.copy(freshness = cachedStatus(cached.storedAt))
                }
            }
            // Any failure in the request or the parsing ends up in getOrElse below.
            runCatching {
                val snapshot =
                        parseServerProcesses(
                                requestWithFallback(
                                        "/api/server/top?server_name=${URLEncoder.encode(serverName, Charsets.UTF_8.name())}",
                                        bridgeUrl,
                                        connectTimeoutMs = 3_000,
                                        readTimeoutMs = 12_000,
                                        fallbackOnEmptyPrimary = true
                                )
                        )
                // Empty snapshots are not cached
                if (snapshot.summary.isNotBlank() || snapshot.processes.isNotEmpty()) {
                    writeCache(logCache, serverName, snapshot)
                }
                // Only a successful fetch is marked live, whether or not it was cached.
                snapshot.copy(freshness = liveStatus())
            }.getOrElse { error ->
                Log.e("HealingBridge", "fetchTopSnapshot failed for $serverName", error)
                // After a failure, a cached top snapshot of any age is used before the overview
                // data.
                val stale = readCache(logCache, serverName)
                if (stale != null) {
                    stale.value.copy(freshness = cachedStatus(stale.storedAt))
                } else {
                    // Fall back to the top data kept with the server overview
                    val overview = readCache(serverCache, serverName)
                    if (overview != null) {
                        val server = overview.value
                        TopSnapshotState(
                                server.name,
                                server.host,
                                server.top.summary,
                                server.top.processes,
                                cachedStatus(overview.storedAt)
                        )
                    } else {
                        // The reason is chosen by error type: timeout first, then no connection,
                        // then the error's own message, then a generic text.
                        val reason =
                                when (error) {
                                    is SocketTimeoutException -> "мост или нода не ответили вовремя"
                                    is ConnectException -> "нет связи с мостом"
                                    else ->
                                            error.message?.takeIf { it.isNotBlank() }
                                                    ?: "свежий снимок недоступен"
                                }
                        // The offline result has an empty host, summary and process list, and a
                        // zero timestamp.
                        TopSnapshotState(
                                serverName,
                                "",
                                "",
                                emptyList(),
                                SnapshotFreshness("OFFLINE", "Нет связи • $reason", 0L)
                        )
                    }
                }
            }
        }
