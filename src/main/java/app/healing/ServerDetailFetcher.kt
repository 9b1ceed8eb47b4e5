package app.healing

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URLEncoder

/**
 * Server detail in a lite or deep tier:
 *   1. A cached entry of the same tier younger than 15 s is returned at once.
 *   2. Otherwise the bridge is asked; the result is cached (deep results also in
 *      the status cache) and stamped as live.
 *   3. On failure the tier cache, then the last deep snapshot is used; a deep
 *      fetch with neither falls back to a lite fetch.
 */
internal class ServerDetailFetcher(
    serverName: String,
    private val baseUrl: String,
    ensureCollected: Boolean,
) {
    private val name = serverName
    // ensureCollected asks for the deep tier; without it the lite one is asked for.
    private val lite = !ensureCollected

    suspend operator fun invoke(): ServerState? {
        val tier = if (lite) "lite" else "deep"
        // Lite and deep results are cached under separate keys, so a lite result never answers a
        // deep request.
        val cacheKey = "$name|$tier"
        // A hit younger than 15,000 ms is returned without a network call.
        HealingBridge.getCached(HealingBridge.detailCache, cacheKey, 15_000L)?.let { cached ->
            return (cached.value as ServerState).copy(freshness = HealingBridge.warmStatus(cached.fetchedAtMs))
        }
        return try {
            // Lite calls time out after 16 s, deep calls after 40 s.
            val path = "/api/server?server_name=${URLEncoder.encode(name, "UTF-8")}" + (if (lite) "&lite=1" else "")
            val json = HealingBridge.requestWithFallback(
                path, baseUrl, connectMs = 4_000,
                readMs = if (lite) 16_000 else 40_000,
            )
            val server = HealingBridge.parseServer(json)
            HealingBridge.putCached(HealingBridge.detailCache, cacheKey, server)
            // Only deep results feed statusCache, which is the second fallback below.
            if (!lite) synchronized(HealingBridge.statusCache) { HealingBridge.statusCache[name] = CacheEntry(server, System.currentTimeMillis()) }
            server.copy(freshness = HealingBridge.liveStatus())
        } catch (throwable: Throwable) {
            Log.e("HealingBridge", "fetchServerDetail failed for $name", throwable)
            // peekCached ignores age here, so a stale tier entry still beats going without data.
            HealingBridge.peekCached(HealingBridge.detailCache, cacheKey)?.let { cached ->
                return (cached.value as ServerState).copy(freshness = HealingBridge.warmStatus(cached.fetchedAtMs))
            }
            synchronized(HealingBridge.statusCache) { HealingBridge.statusCache[name] }?.let { cached ->
                return (cached.value as ServerState).copy(freshness = HealingBridge.offlineStatus())
            }
            // A deep request retries once as lite. That lite call ends in null on failure, so it
            // never nests further.
            if (lite) return null
            val liteServer = withContext(Dispatchers.IO) {
                ServerDetailFetcher(name, baseUrl, ensureCollected = false)()
            }
            liteServer?.copy(freshness = HealingBridge.offlineStatus())
        }
    }
}
