package app.healing

import android.util.Log
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Creates a 24h one-shot install command via the mobile bridge.
 */
internal suspend fun installCommandJob(
    serverUrl: String,
    label: String,
    defaultGroup: String,
): InstallCommandResult = try {
    val base = BridgeSettings.resolveBaseUrl(HealingBridge.baseUrl, serverUrl)
    val trimmedLabel = label.trim()
    val cleanLabel = trimmedLabel.ifBlank { "одна нода" }
    val group = defaultGroup.trim()
    // default_group is left out of the body when the group is blank.
    val body = JSONObject()
        .put("label", cleanLabel)
        .put("ttl_hours", 24)
        .put("max_uses", 1)
        .apply { group.takeIf(String::isNotBlank)?.let { put("default_group", it) } }
    val data = HealingBridge.requestJson("$base/api/my/install-tokens", "POST", body.toString())
    val command = applyNodeName(data.optString("install_command"), trimmedLabel)
    if (command.isBlank()) {
        InstallCommandResult("", "Мост не вернул команду установки.", false)
    } else {
        InstallCommandResult(
            command,
            "Команда действует 24 часа и на одну установку. Выполните её на сервере — нода появится в списке сама.",
            true,
        )
    }
} catch (c: CancellationException) {
    // A cancelled caller stops here; only real failures become a result.
    throw c
} catch (t: Throwable) {
    Log.e("HealingBridge", "createInstallCommand failed", t)
    // Every failure returns an empty, non-ok result and falls back to a fixed text when the
    // exception has no message.
    InstallCommandResult("", t.message ?: "Не удалось получить команду установки.", false)
}

/**
 * [installCommandJob] as a coroutine body for withContext (ReportLoader): [serverUrl] the local
 * route (null: none), [label] the node's name and [defaultGroup] its group. The last argument has
 * the place a Java coroutine body gives its continuation (see DeleteNodeAction); a Kotlin body
 * needs none, so it is not kept.
 */
class InstallCommandJob(
    private val serverUrl: String?,
    private val label: String?,
    private val defaultGroup: String?,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Any {
    override suspend fun invoke(scope: CoroutineScope): Any =
        installCommandJob(serverUrl.orEmpty(), label.orEmpty(), defaultGroup.orEmpty())
}
