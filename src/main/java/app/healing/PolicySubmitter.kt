/*
 * Sends an operator automation policy for a server to the node's bridge and maps the outcome to a
 * SubmissionState. Category modes go into a nested JSON object next to the global mode and the
 * critical-confirmation flag. Only a reply status of "stored" counts as success, and a thrown
 * error is logged and returned as a failed state.
 */
package app.healing

import android.util.Log
import org.json.JSONObject

internal class PolicySubmitter(
    private val nodeAddress: String?,
    private val policy: AutomationPolicySubmission,
) {
    suspend fun submit(): SubmissionState = runCatching {
        val url = resolveNodeUrl(HealingBridge.baseUrl, nodeAddress) + "/api/operator-policy"
        val categories = JSONObject()
        // JSONObject.put replaces an existing key, so a repeated category keeps its last mode.
        policy.categories.forEach { (category, mode) -> categories.put(category, mode) }
        val body = JSONObject()
            .put("server_name", policy.serverName)
            .put("global_mode", policy.globalMode)
            .put("require_confirmation_for_critical", policy.requireConfirmationForCritical)
            .put("categories", categories)
            .toString()
        val response = HealingBridge.requestJson(url, method = "POST", body = body)
        val stored = response.optString("status") == "stored"
        SubmissionState(
            stored,
            if (stored) {
                "Операторская policy сохранена на ноде."
            } else {
                "Bridge вернул неожиданный ответ."
            },
        )
    }.getOrElse { error ->
        Log.e("HealingBridge", "submitAutomationPolicy failed", error)
        SubmissionState(false, error.message ?: "Не удалось сохранить policy.")
    }
}
