package app.healing

import android.util.Log
import java.net.URLEncoder

internal suspend fun fetchLogSnapshot(
    serverName: String,
    unit: String?,
    authToken: String?,
): Result<HealthItem?> {
    // A null unit and an empty unit share one key, e.g. "web1|".
    val key = "$serverName|${unit.orEmpty()}"
    // An entry younger than 15 s is served only if it has log content. Otherwise the network is
    // tried.
    HealingBridge.getCached(HealingBridge.resourceCache, key, 15_000L)?.let { cached ->
        if (HealingBridge.hasLogContent(cached.value)) {
            return Result.success(cached.value.copy(statusLabel = HealingBridge.warmStatus(cached.fetchedAtMs)))
        }
    }
    return runCatching {
        val encodedServer = URLEncoder.encode(serverName, Charsets.UTF_8.name())
        // A blank or null unit leaves out the unit parameter.
        val encodedUnit = unit?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { "&unit=${URLEncoder.encode(it, Charsets.UTF_8.name())}" }
            .orEmpty()
        val item = HealingBridge.parseServerLogs(
            HealingBridge.requestWithFallback(
                path = "/api/server/logs?server_name=$encodedServer$encodedUnit",
                authToken = authToken,
                connectTimeoutMs = 4_000,
                readTimeoutMs = 16_000,
                allowReachabilityProbe = true,
            ),
        )
        // Only responses with log content are cached, so an empty reply never replaces a useful
        // snapshot.
        if (HealingBridge.hasLogContent(item)) {
            HealingBridge.putCached(HealingBridge.resourceCache, key, item)
        }
        item.copy(statusLabel = HealingBridge.liveStatus())
    }.recover { throwable ->
        Log.e("HealingBridge", "fetchLogSnapshot failed for $serverName", throwable)
        // After a failure, a cached snapshot of any age is served.
        val cached = HealingBridge.peekCached(HealingBridge.resourceCache, key)
        if (cached != null) {
            cached.value.copy(statusLabel = HealingBridge.warmStatus(cached.fetchedAtMs))
        } else {
            // Without any cached data for the server the result is empty.
            val detail = HealingBridge.peekCached(HealingBridge.listCache, serverName)
                ?: return@recover null
            // The fallback unit comes from the trimmed unit, then the server detail name, then the
            // default service name.
            val fallbackUnit = unit?.trim()?.takeIf { it.isNotBlank() }
                ?: detail.value.name.takeIf { it.isNotBlank() }
                ?: "healing-agent.service"
            HealthItem(
                name = detail.value.name,
                health = detail.value.health,
                sections = listOf(
                    LogSectionState(
                        title = fallbackUnit,
                        unit = fallbackUnit,
                        statusLabel = "warm fallback",
                        lines = listOf("Живой log snapshot не успел загрузиться. Повтори запрос позже."),
                    ),
                ),
                statusLabel = HealingBridge.warmStatus(detail.fetchedAtMs),
            )
        }
    }
}
