/*
 * Submits an administrative action to the bridge and turns the outcome into an AdminActionResult.
 * The JSON body is posted to /api/admin/run, the returned job_id is polled through pollJobStatus,
 * and the job's status picks the message. Any exception along the way is logged and becomes a
 * failed result instead of propagating.
 */
package app.healing

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

suspend fun AdminActionRunner(
    serverId: String,
    parameters: AdminActionSubmission,
): AdminActionResult {
    return runCatching {
        val base = BridgeSettings.resolveBaseUrl(HealingBridge.baseUrl, null)
        val payload = JSONObject()
            .put("server_name", parameters.serverName)
            .put("action_id", parameters.actionId)
            .put("package_names", JSONArray(parameters.packageNames))
            .toString()
        // Checked after the payload is built but before any request, so a refused token never
        // reaches the network; the thrown exception is handled by getOrElse below.
        if (AuthRejectedFlow.mutableAuthRejected.value) {
            throw BridgeStateException("bridge refused this token; re-pair required")
        }
        val response = HealingBridge.requestJson(
            url = "$base/api/admin/run",
            method = "POST",
            body = payload,
            connectMs = 5_000,
            readMs = 12_000,
        )
        val jobId = response.optString("job_id")
        if (jobId.isBlank()) {
            // This return leaves AdminActionRunner directly because runCatching is inline; without
            // a job id there is nothing to poll.
            return AdminActionResult(
                title = response.optString("title"),
                output = "",
                message = "Bridge не вернул job_id для admin action.",
                ok = false,
            )
        }
        val job = HealingBridge.pollJobStatus(base, jobId)
        val status = job.optString("status")
        // Only "completed" counts as ok; any other status besides "failed", even an empty one, is
        // reported as still running, using the bridge's own message when present.
        AdminActionResult(
            title = job.optString("title"),
            output = job.optString("output"),
            message = when (status) {
                "completed" -> "Команда выполнена."
                "failed" -> job.optString("error").ifBlank { "Действие завершилось с ошибкой." }
                else -> job.optString("message").ifBlank { "Действие все еще выполняется в bridge." }
            },
            ok = status == "completed",
            jobStatus = status,
        )
    }.getOrElse { error ->
        Log.e("HealingBridge", "runAdminAction failed", error)
        AdminActionResult(
            title = "",
            output = "",
            message = error.message ?: "Не удалось выполнить административное действие.",
            ok = false,
        )
    }
}
