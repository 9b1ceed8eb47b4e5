/*
 * Fetches a log snapshot for a server and optional unit through the bridge, with a cache around
 * the request. A cached entry that getCached accepts under a 15 000 ms limit is returned only if
 * it holds log content, marked with warm freshness. Otherwise the bridge is queried, and the
 * result is cached only if it has content and is returned marked live. On failure it falls back to
 * any cached snapshot for the key, then to a placeholder built from the server list cache, and
 * otherwise to a successful null.
 */
package app.healing

import android.util.Log
import java.net.URLEncoder

internal suspend fun HealingBridge.fetchLogSnapshot(
    serverName: String,
    unit: String?,
    bridgeUrl: String?,
): Result<LogSnapshotState?> {
    // A null unit becomes empty, so null and "" share a key. A blank unit such as "  " gets its
    // own key even though the request omits it.
    val key = "$serverName|${unit.orEmpty()}"
    HealingBridge.getCached(HealingBridge.resourceCache, key, 15_000L)?.let { cached ->
        if (HealingBridge.hasLogContent(cached.value as LogSnapshotState)) {
            return Result.success(cached.value.copy(freshness = HealingBridge.warmStatus(cached.fetchedAtMs)))
        }
    }
    return runCatching {
        val encodedServer = URLEncoder.encode(serverName, Charsets.UTF_8.name())
        // A unit that is null or blank after trimming adds no unit parameter to the query.
        val encodedUnit = unit?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { "&unit=${URLEncoder.encode(it, Charsets.UTF_8.name())}" }
            .orEmpty()
        val item = HealingBridge.parseServerLogs(
            HealingBridge.requestWithFallback(
                path = "/api/server/logs?server_name=$encodedServer$encodedUnit",
                baseUrlCsv = bridgeUrl,
                connectMs = 4_000,
                readMs = 16_000,
            ),
        )
        if (HealingBridge.hasLogContent(item)) {
            // Empty snapshots are never stored, so they cannot shadow later content.
            HealingBridge.putCached(HealingBridge.resourceCache, key, item)
        }
        item.copy(freshness = HealingBridge.liveStatus())
    }.recover { throwable ->
        Log.e("HealingBridge", "fetchLogSnapshot failed for $serverName", throwable)
        // No age limit is passed here, unlike the getCached call above.
        val cached = HealingBridge.peekCached(HealingBridge.resourceCache, key)
        if (cached != null) {
            (cached.value as LogSnapshotState).copy(freshness = HealingBridge.warmStatus(cached.fetchedAtMs))
        } else {
            // Without any cached data for the server the result is empty.
            val detail = HealingBridge.peekCached(HealingBridge.listCache, serverName)
                ?: return@recover null
            // The unit is chosen from the trimmed unit, then the server name, then the fixed
            // service name. For example, unit "  " with server name "web1" gives "web1".
            val fallbackUnit = unit?.trim()?.takeIf { it.isNotBlank() }
                ?: (detail.value as ServerState).name.takeIf { it.isNotBlank() }
                ?: "healing-agent.service"
            LogSnapshotState(
                serverName = (detail.value as ServerState).name,
                health = detail.value.health,
                sections = listOf(
                    LogSectionState(
                        title = fallbackUnit,
                        unit = fallbackUnit,
                        summary = "warm fallback",
                        lines = listOf("Живой log snapshot не успел загрузиться. Повтори запрос позже."),
                    ),
                ),
                freshness = HealingBridge.warmStatus(detail.fetchedAtMs),
            )
        }
    }
}
