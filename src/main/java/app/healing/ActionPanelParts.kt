/*
 * Supplies what the action panel draws and calls for package updates and network checks. The
 * preview panel only reports presses and toggles upward; its caller owns the selection.
 * installSelectedUpdates reads the plan built from that selection, marks the panel busy and clears
 * the error before its background run, then stores the output or the message and drops busy. The
 * diagnostics card turns "NET|" text into one coloured status row per check.
 */
package app.healing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/*
 * What ActionPanel (ScreenContent.kt) reads and calls: the action tab, the updates preview with its
 * package selection, the install of the selected updates and the network diagnostics output.
 */

/** One tab of the action panel; its id is the action family ("updates", "agent", ...). */
data class ActionTab(val id: String, val title: String = id)

/** The updates preview the panel shows on the updates tab. */
typealias UpdatePreview = UpdatePreviewModel

/**
 * The preview's packages with a check mark each; a press toggles one. The three header actions
 * select all packages, clear the selection and close the preview.
 */
@Composable
fun UpdatesPreviewPanel(
    preview: UpdatePreview,
    selected: Set<String>,
    onSelectAll: () -> Unit,
    onClearSelection: () -> Unit,
    onClose: () -> Unit,
    onToggle: (String) -> Unit,
    onInstall: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A blank preview title falls back to the fixed heading, so the section is never untitled.
        SectionTitle(preview.title.ifBlank { "Обновления" })
        InfoRow("ПАКЕТОВ", preview.count)
        InfoRow("РАЗМЕР", preview.size)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onSelectAll) { Text("Выбрать все", color = StatusTheme.lowColor) }
            TextButton(onClick = onClearSelection) { Text("Снять выбор", color = StatusTheme.lowColor) }
            TextButton(onClick = onClose) { Text("Закрыть", color = StatusTheme.warningColor) }
        }
        // Selection is keyed by package name, so two packages sharing a name toggle together; the
        // label is the package's line, or its name when the line is blank.
        preview.packages.forEach { item ->
            TextButton(onClick = { onToggle(item.name) }) {
                Text((if (item.name in selected) "☑ " else "☐ ") + item.line.ifBlank { item.name }, color = StatusTheme.normalColor)
            }
        }
        // The count is the size of the whole selected set, not just of the names listed above;
        // with an empty set the button is disabled.
        TextButton(onClick = onInstall, enabled = selected.isNotEmpty()) {
            Text("Установить выбранные (${selected.size})", color = StatusTheme.lowColor)
        }
    }
}

/**
 * Runs the update plan (an AdminActionSubmission naming the server and the selected packages) on
 * the bridge; busy while it runs, then the output or the error.
 */
fun installSelectedUpdates(
    updatePlan: State<Any?>,
    isBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    output: MutableState<String?>,
) {
    // A null value or a value of another type takes the same branch as an empty package list, so
    // the bridge is never called without packages.
    val plan = updatePlan.value as? AdminActionSubmission
    if (plan == null || plan.packageNames.isEmpty()) {
        error.value = "Не выбрано ни одного пакета."
        return
    }
    // Busy is set and the old error cleared before the launch, so the panel shows the run at once.
    isBusy.value = true
    error.value = null
    CoroutineScope(Dispatchers.IO).launch {
        val result = AdminActionRunner(plan.serverName, plan)
        // Success shows the output, or the result message when the output is blank; failure sets
        // only the error and leaves any earlier output in place.
        if (result.ok) output.value = result.output.ifBlank { result.message } else error.value = result.message
        isBusy.value = false
    }
}

/**
 * The network check's output: after the "NET|" prefix, one check a line as "name|ok|detail"
 * (ok is "ok"/"true" or anything else for a failure).
 */
@Composable
fun NetworkDiagnosticsCard(text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        SectionTitle("Диагностика сети")
        // removePrefix strips "NET|" only at the very start of the text, and blank lines are
        // dropped. For example, "NET|dns|ok|12 ms\ngw|timeout" gives the lines "dns|ok|12 ms" and
        // "gw|timeout".
        text.removePrefix("NET|").lines().filter { it.isNotBlank() }.forEach { line ->
            val parts = line.split('|')
            // The status is matched after trimming and lowercasing, so "OK" and "True" pass. A
            // missing second field yields null, which is not in the set, so the check counts as
            // failed.
            val ok = parts.getOrNull(1)?.trim()?.lowercase() in setOf("ok", "true")
            // "dns|ok|12 ms" becomes the row "dns" with "OK · 12 ms" in the low colour.
            // "gw|timeout" becomes "FAIL" alone in the critical colour, because listOfNotNull
            // drops the missing detail.
            InfoRow(parts[0].trim(), listOfNotNull(if (ok) "OK" else "FAIL", parts.getOrNull(2)?.trim()).joinToString(" · "), if (ok) StatusTheme.lowColor else StatusTheme.criticalColor)
        }
    }
}
