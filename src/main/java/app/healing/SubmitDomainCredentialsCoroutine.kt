/*
 * Posts a server's domain credentials to the bridge as JSON and turns the reply into a
 * SubmissionState that holds a user-facing message and an ok flag.
 */
package app.healing

import android.util.Log
import org.json.JSONObject

internal suspend fun submitDomainCredentials(serverUrl: String, credentials: CredentialSubmission): SubmissionState {
    return runCatching {
        val url = buildUrl(HealingBridge.baseUrl, serverUrl)
        val payload = JSONObject()
            .put("server_name", credentials.serverName)
            .put("auth_backend", credentials.authBackend)
            .put("domain_name", credentials.domainName)
            .put("username", credentials.username)
            .put("password", credentials.password)
            .toString()
        // ok is true only when the reply's status is exactly "stored". Any other status, or none
        // at all, gives the unexpected-reply message.
        val json = HealingBridge.requestJson(url + "/api/domain-credentials", "POST", payload)
        SubmissionState(
            message = if (json.optString("status") == "stored") {
                "Учетные данные переданы агенту. Он заберет их на следующем цикле."
            } else {
                "Bridge вернул неожиданный ответ."
            },
            ok = json.optString("status") == "stored",
        )
    }.getOrElse {
        // A failure while building the URL or payload, or while making the request, is logged
        // here. The result then has ok set to false and carries the exception's message, or a
        // fixed text when that message is null.
        Log.e("HealingBridge", "submitDomainCredentials failed", it)
        SubmissionState(
            message = it.message ?: "Не удалось передать учетные данные.",
            ok = false,
        )
    }
}
