/*
 * Loads a server's CPU, RAM and disk usage history for a time window through HealingBridge and
 * turns the JSON reply into a ResourceHistoryState. Any failure while requesting or parsing is
 * logged and yields an empty history under the requested window and name.
 */
package app.healing

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

suspend fun CoroutineScope.fetchResourceHistory(
    serverName: String,
    windowSeconds: Int,
    endpoint: String
): ResourceHistoryState =
    runCatching {
        // Encoding keeps names with spaces or ampersands from breaking the query string.
        val encodedName = URLEncoder.encode(serverName, Charsets.UTF_8.name())
        val path = "/api/server/resources-history?name=$encodedName&window=$windowSeconds"
        val payload = HealingBridge.requestWithFallbackDefault(
            path = path,
            label = endpoint,
            defaultConnectTimeoutMs = 4_000,
            defaultReadTimeoutMs = 16_000,
            defaultRetries = 2
        )
        // A missing observations array gives an empty point list, not an error.
        val observations = payload.optJSONArray("observations") ?: JSONArray()
        val items = buildList(observations.length()) {
            for (index in 0 until observations.length()) {
                // A non-object entry becomes an empty object, so it still adds a point with every
                // field zero instead of being skipped.
                val row = observations.optJSONObject(index) ?: JSONObject()
                add(
                    ResourcePoint(
                        timestampUnix = row.optLong("t", 0L),
                        cpuPct = row.optInt("cpu", 0),
                        ramPct = row.optInt("ram", 0),
                        diskPct = row.optInt("disk", 0)
                    )
                )
            }
        }
        // Window and node from the reply are used when present; otherwise the requested values
        // fill in.
        ResourceHistoryState(
            windowSeconds = payload.optInt("window_seconds", windowSeconds),
            node = payload.optString("node", serverName),
            points = items
        )
    }.getOrElse { error ->
        Log.e("HealingBridge", "fetchResourceHistory failed for $serverName", error)
        ResourceHistoryState(windowSeconds = windowSeconds, node = serverName, points = emptyList())
    }
