/*
 * Fetches the patch report through HealingBridge and maps the JSON into a PatchReportState of
 * per-node package lists plus totals. Every failure, whether in the request or the parsing, is
 * caught and becomes an empty state carrying the error message.
 */
package app.healing

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

internal class PatchReportFetcher(private val baseUrl: String) {
    suspend operator fun invoke(): PatchReportState = runCatching {
        val root = HealingBridge.requestWithFallback("/api/my/report/patches", baseUrl, 8000, 150000)
        // A missing or non-array "nodes" is treated as empty, which gives an empty report rather
        // than an error.
        val arr = root.optJSONArray("nodes") ?: JSONArray()
        val nodes = (0 until arr.length()).map { i ->
            val n = arr.optJSONObject(i) ?: JSONObject()
            val pkgsArr = n.optJSONArray("packages") ?: JSONArray()
            val pkgs = (0 until pkgsArr.length()).map { j ->
                val p = pkgsArr.optJSONObject(j) ?: JSONObject()
                PatchPackage(
                    name = p.optString("name"),
                    currentVer = p.optString("current_ver"),
                    availableVer = p.optString("available_ver"),
                    security = p.optBoolean("security", false),
                )
            }
            // optString returns "" for a missing key, so both a missing error and a blank one map
            // to null.
            val errStr = n.optString("error")
            PatchNodeResult(
                serverName = n.optString("server_name"),
                group = n.optString("group"),
                distro = n.optString("distro"),
                pkgManager = n.optString("pkg_manager"),
                packages = pkgs,
                error = if (errStr.isBlank()) null else errStr,
            )
        }
        PatchReportState(
            nodes = nodes,
            totalNodes = root.optInt("total_nodes", nodes.size),
            nodesWithUpdates = root.optInt("nodes_with_updates", 0),
            totalPackages = root.optInt("total_packages", 0),
            securityCount = root.optInt("security_count", 0),
            generatedAt = root.optString("generated_at"),
            error = null,
        )
    }.getOrElse { e ->
        Log.e("HealingBridge", "fetchPatchReport failed", e)
        // If the exception has no message, the fixed fallback text is shown.
        PatchReportState(nodes = emptyList(), totalNodes = 0, nodesWithUpdates = 0,
            totalPackages = 0, securityCount = 0, generatedAt = "",
            error = e.message ?: "Ошибка загрузки")
    }
}
