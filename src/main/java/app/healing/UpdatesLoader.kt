/*
 * Submits one admin action for a server through HealingBridge on the IO dispatcher and writes the
 * result into shared Compose states. A full apply sends the package names from the last preview,
 * minus the ignored ones. A successful updates_*_preview action has its output parsed into an
 * UpdatePreviewModel.
 */
package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UpdatesLoader(
    private val source: ServerState,
    private val actionId: String,
    private val onDone: () -> Unit,
    private val summaryState: MutableState<UpdatePreviewModel?>,
    private val ignoredPackages: MutableState<Set<String>>,
    private val loadingState: MutableState<Boolean>,
    private val statusText: MutableState<String>,
    private val packageState: MutableState<String?>,
    private val selectedTab: MutableState<Int>
) {
    suspend fun run() {
        val serverName = source.name
        var packages: List<String> = emptyList()
        // Only the full apply sends packages. Other actions, and a full apply with no stored
        // preview, send an empty list.
        if (actionId == "updates_full_apply") {
            val value = summaryState.value
            if (value != null) {
                packages = value.packages.map { it.name }.filter { it !in ignoredPackages.value }
            }
        }
        val submission = AdminActionSubmission(serverName, actionId, packages)
        val result = withContext(Dispatchers.IO) { HealingBridge.runAdminAction(submission) }
        loadingState.value = false
        // On success the status shows a fixed done text; on failure it shows the result message.
        // The raw output is stored in both cases.
        val s = if (result.ok) "Готово" else result.message
        statusText.value = s
        packageState.value = result.output
        if (result.ok && actionId.endsWith("_preview")) {
            var preview: UpdatePreviewModel? = null
            if (actionId.startsWith("updates_") && actionId.endsWith("_preview")) {
                val list = ArrayList<UpdatePackageItem>()
                var s1 = "Обновления"
                var s2 = "0 пакетов"
                var s3 = "объем неизвестен"
                // Recognised lines are SUMMARY|title|, SUMMARY|count|, SUMMARY|size| and PKG|
                // lines; all others are skipped. A repeated SUMMARY key overwrites the earlier
                // value.
                for (line in result.output.lines()) {
                    val s4 = line.trim()
                    if (s4.startsWith("SUMMARY|title|")) {
                        s1 = s4.removePrefix("SUMMARY|title|")
                        continue
                    }
                    if (s4.startsWith("SUMMARY|count|")) {
                        s2 = s4.removePrefix("SUMMARY|count|") + " пакетов"
                        continue
                    }
                    if (s4.startsWith("SUMMARY|size|")) {
                        s3 = s4.removePrefix("SUMMARY|size|")
                        continue
                    }
                    if (s4.startsWith("PKG|")) {
                        // The limit keeps extra bars in the last part. For example, "PKG|a|b|c"
                        // gives ["PKG", "a", "b|c"]. A line such as "PKG|a" has only two parts and
                        // is dropped.
                        val parts = s4.split("|", limit = 3)
                        if (parts.size == 3) {
                            list.add(UpdatePackageItem(parts[1], parts[2]))
                        }
                    }
                }
                // Any action id containing "security" gives the security kind; every other preview
                // is full.
                val kind = if (actionId.contains("security")) "security" else "full"
                preview = UpdatePreviewModel(kind, s1, s2, s3, list)
            }
            // The preview is null when the id ends with _preview but does not start with updates_.
            // An empty list leaves summaryState and the tab unchanged, and only a non-empty one
            // switches to tab 2.
            if (preview != null) {
                if (preview.packages.isNotEmpty()) {
                    summaryState.value = preview
                    selectedTab.value = 2
                    statusText.value = "Найдено ${preview.packages.size} обновлений"
                } else {
                    statusText.value = "Нет доступных обновлений"
                }
            } else {
                statusText.value = "Нет доступных обновлений"
            }
        }
        // onDone runs only on success, after every state above has been written.
        if (result.ok) {
            onDone.invoke()
        }
    }
}
