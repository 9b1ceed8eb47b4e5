/*
 * Asks the bridge to move a node into a group and saves the new group locally only when the bridge
 * answers ok. Every outcome, including any thrown error, becomes a SubmissionState with a user
 * message.
 */
package app.healing

import android.util.Log
import org.json.JSONObject

internal suspend fun updateNodeGroup(
    baseUrl: String?,
    groupName: String,
    node: ServerState
): SubmissionState {
    return try {
        val resolvedBaseUrl = BridgeSettings.resolveBaseUrl(HealingBridge.baseUrl, baseUrl)

        val response =
            HealingBridge.requestJson(
                url = "$resolvedBaseUrl/api/my/nodes/group",
                method = "POST",
                body = JSONObject()
                    .put("name", node.name)
                    .put("group", groupName.trim())
                    .toString()
            )

        // A missing or non-boolean ok field counts as failure, so nothing is saved.
        val ok = response.optBoolean("ok", false)
        if (ok) {
            BridgeSettings.saveNodeGroup(
                context = HealingBridge.appContext,
                nodeName = node.name,
                groupName = groupName.trim()
            )
        }

        SubmissionState(
            ok = ok,
            message = if (ok) "Группа для ${node.name} обновлена." else "Bridge вернул неожиданный ответ."
        )
    } catch (t: Throwable) {
        Log.e("HealingBridge", "updateNodeGroup failed", t)
        // An error with no message falls back to a fixed text.
        SubmissionState(
            ok = false,
            message = t.message ?: "Не удалось обновить группу."
        )
    }
}
