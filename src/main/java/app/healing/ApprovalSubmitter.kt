/*
 * Posts an operator approval for a server's problem class to the node's bridge and maps the
 * outcome to a SubmissionState. Only a reply whose status is "approved" counts as success, and a
 * thrown error is logged and returned as a failed state.
 */
package app.healing

import android.util.Log
import org.json.JSONObject

internal class ApprovalSubmitter(
    private val nodeAddress: String?,
    private val approvalRequest: ApprovalSubmission,
) {
    suspend fun submit(): SubmissionState = runCatching {
        val url = resolveNodeUrl(HealingBridge.baseUrl, nodeAddress) + "/api/operator-approval"
        val body = JSONObject()
            .put("server_name", approvalRequest.serverName)
            .put("problem_class", approvalRequest.problemClass)
            .put("category", approvalRequest.category)
            .put("ttl_minutes", approvalRequest.ttlMinutes)
            .put("reason", approvalRequest.reason)
            .toString()
        val response = HealingBridge.requestJson(url, method = "POST", body = body)
        // A reply with any other or a missing status still yields a failed state with a generic
        // message, rather than an exception.
        val approved = response.optString("status") == "approved"
        SubmissionState(
            approved,
            if (approved) {
                "Действие одобрено — агент выполнит фикс."
            } else {
                "Bridge вернул неожиданный ответ."
            },
        )
    }.getOrElse { error ->
        Log.e("HealingBridge", "submitApproval failed", error)
        SubmissionState(false, error.message ?: "Не удалось выдать подтверждение.")
    }
}
