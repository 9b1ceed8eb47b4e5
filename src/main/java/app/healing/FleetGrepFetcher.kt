/*
 * Runs a fleet-wide log search through the bridge and turns the JSON reply into a GrepState. It
 * tries each base URL from fallbackChain in turn. The first one that answers is saved as both
 * last-good and active, and its nodes and matches are parsed. Failures, a refused token included,
 * come back as a GrepState with an error message instead of a thrown exception.
 */
package app.healing

import android.util.Log
import com.fennemex.android.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

class FleetGrepFetcher(
    private val query: String,
    private val since: String,
    private val baseUrl: String,
) {
    suspend operator fun invoke(): GrepState = try {
        val encodedQuery = URLEncoder.encode(query, Charsets.UTF_8.name())
        // The seven-day window gets a longer timeout than any other since value.
        val timeoutMillis = if (since == "7d") 150_000 else 90_000
        val path = "/api/my/fleet-grep?q=$encodedQuery&since=$since"
        // This is checked before any request. The outer catch turns it into an error state.
        if (AuthRejectedFlow.mutableAuthRejected.value) throw BridgeStateException("bridge refused this token; re-pair required")
        var json: JSONObject? = null
        var firstError: Throwable? = null
        for (base in fallbackChain(HealingBridge.baseUrl, HealingBridge.lastGoodBaseUrl, baseUrl, false)) {
            try {
                json = MainActivity.requestJson("$base$path", HealingBridge.apiToken, "GET", null, 5000, timeoutMillis)
                HealingBridge.lastGoodBaseUrl = base
                HealingBridge.activeBaseUrl = base
                break
            } catch (e: BridgeStateException) {
                throw e
            } catch (e: Throwable) {
                Log.w("HealingBridge", "fleet-grep failed at $base", e)
                // Only the first failure is kept, so the reported message comes from the earliest
                // base tried.
                if (firstError == null) firstError = e
            }
        }
        // If every base failed, or the chain was empty, this throws and the outer catch builds the
        // error state.
        val response = json ?: throw (firstError ?: IllegalStateException("fleet-grep: no reachable bridge"))
        val array = response.optJSONArray("nodes") ?: JSONArray()
        val nodes = ArrayList<GrepNodeResult>(array.length())
        for (i in 0 until array.length()) {
            // Missing or non-object entries become empty objects. They still produce a node with
            // blank fields instead of being skipped.
            val item = array.optJSONObject(i) ?: JSONObject()
            val matchesArray = item.optJSONArray("matches") ?: JSONArray()
            val matches = ArrayList<GrepMatch>(matchesArray.length())
            for (j in 0 until matchesArray.length()) {
                val match = matchesArray.optJSONObject(j) ?: JSONObject()
                matches.add(GrepMatch(line = match.optString("line"), source = match.optString("source")))
            }
            nodes.add(
                GrepNodeResult(
                    serverName = item.optString("server_name"),
                    group = item.optString("group"),
                    matches = matches,
                    truncated = item.optBoolean("truncated", false),
                    error = item.optString("error").takeIf { it.isNotBlank() },
                )
            )
        }
        // The server's echoed query and since win. The requested values are used only when those
        // fields are missing.
        GrepState(
            query = response.optString("query", query),
            since = response.optString("since", since),
            nodes = nodes,
            totalHits = response.optInt("total_hits"),
        )
    } catch (t: Throwable) {
        Log.e("HealingBridge", "fetchFleetGrep failed", t)
        // A fixed fallback text is used when the throwable has no message.
        GrepState(query = query, since = since, nodes = emptyList(), totalHits = 0, error = t.message ?: "Ошибка поиска")
    }
}
