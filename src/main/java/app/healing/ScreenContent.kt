/*
 * Builds the Compose UI for a node's healing screen: an action panel, an operational summary with
 * export of the last action outcome, and a compact TOP summary. ActionPanel picks one of three
 * layouts from the current tab id and the actionSent stage. It writes the selected update keys and
 * the stage back into the state holders the caller gives it, and passes the busy, error and output
 * holders on to installSelectedUpdates. The summary ScreenContent reads server state and the
 * timeline snapshot, works out the last outcome and the focused logs from them, and hands copy,
 * save and share to helpers, launching save and share on the supplied coroutine scope.
 */
package app.healing

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Action panel: update selection or run buttons, then the error text and the command output.
@Composable
internal fun ActionPanel(
    selectedUpdates: MutableState<Set<String>>,
    updatePlan: State<Any?>,
    isBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    output: MutableState<String?>,
    onRun: (Boolean) -> Unit,
    tab: State<ActionTab>,
    actionSent: State<Int>,
    preview: State<UpdatePreview?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val previewValue = preview.value
        // The update preview panel appears only on the "updates" tab, at stage 2, with a preview
        // loaded. Its callbacks select every package name, clear the selection, go back to stage 1
        // (this does nothing if actionSent is not actually mutable), toggle one key in or out of
        // the set, and install the current plan.
        if (tab.value.id == "updates" && actionSent.value == 2 && previewValue != null) {
            UpdatesPreviewPanel(
                previewValue,
                selectedUpdates.value,
                { selectedUpdates.value = previewValue.packages.map { it.name }.toSet() },
                { selectedUpdates.value = emptySet() },
                { (actionSent as? MutableState<Int>)?.value = 1 },
                { key ->
                    selectedUpdates.value =
                        if (key in selectedUpdates.value) selectedUpdates.value - key else selectedUpdates.value + key
                },
                { installSelectedUpdates(updatePlan, isBusy, error, output) }
            )
        } else if (tab.value.id == "agent") {
            // On the agent tab there are two equal-width buttons: the first calls onRun(false) and
            // the second calls onRun(true) for a preview. Both are disabled while isBusy is set.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Button(
                    onClick = { onRun(false) },
                    modifier = Modifier.weight(1f),
                    enabled = !isBusy.value,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(HealingColors.Accent, Color.White)
                ) { Text("Запустить") }
                Button(
                    onClick = { onRun(true) },
                    modifier = Modifier.weight(1f),
                    enabled = !isBusy.value,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(HealingColors.SecondaryContainer, HealingColors.OnSecondary)
                ) { Text("Предпросмотр") }
            }
        } else {
            // The busy label takes precedence; the preview label appears only on the updates tab
            // at stage 1.
            val label = if (isBusy.value) {
                "Выполняется..."
            } else if (tab.value.id == "updates" && actionSent.value == 1) {
                "Предпросмотр"
            } else {
                "Запустить"
            }
            Button(
                onClick = { onRun(tab.value.id == "updates" && actionSent.value == 1) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBusy.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(HealingColors.Accent, Color.White)
            ) { Text(label) }
        }

        val errorText = error.value
        if (errorText != null) {
            Text(errorText, color = HealingColors.Error, style = MaterialTheme.typography.bodySmall)
        }

        // Blank output is treated like null, so an empty run shows no output box.
        val outputText = output.value?.takeUnless { it.isBlank() }
        if (outputText != null) {
            // Output that starts with the "NET|" prefix goes to the network diagnostics card
            // instead of the raw log box.
            if (outputText.startsWith("NET|")) {
                NetworkDiagnosticsCard(outputText)
            } else {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF0D1117))
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                ) {
                    // CRLF and lone CR are turned into LF before splitting, so every line-ending
                    // style splits into separate lines; blank lines are then dropped before
                    // counting.
                    val lines = outputText
                        .replace("\r\n", "\n")
                        .replace('\r', '\n')
                        .lines()
                        .filter { it.isNotBlank() }
                    // Only the first 12 non-blank lines are shown, followed by the count of the rest.
                    val shown = if (lines.size <= 12) {
                        lines.joinToString("\n")
                    } else {
                        lines.take(12).joinToString("\n") + "\n...\nЕще строк: " + (lines.size - 12)
                    }
                    Text(
                        shown,
                        color = HealingColors.LogText,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Operational summary for one node: status and incident text, status chips, back and logs buttons,
 * an export block for the last action outcome, and any history text.
 */
@Composable
internal fun ScreenContent(
    c: Context,
    s: ServerState,
    t: TimelineSnapshotState,
    history: MutableState<String?>,
    lastTimelineExportPath: MutableState<String?>,
    scope: CoroutineScope,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    onBack: () -> Unit,
    onOpenLogs: (String, String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle("Оперативная сводка")

        val timeline = t.entries
        val summaryLines = ArrayList<String>()
        val status = s.status
        summaryLines.add("Статус ноды: $status")
        val incidents = s.incidents
        val lastIncident = incidents.firstOrNull()
        if (lastIncident != null) {
            val time = incidentTimeLabel(lastIncident)
            summaryLines.add("Последний инцидент: " + lastIncident.title + " (" + time + ")")
        }
        val latestOutcome = lastOutcome(timeline)
        if (latestOutcome != null) {
            summaryLines.add("Последний outcome: " + outcomeSummary(latestOutcome, incidents))
        }
        // A size of 1 means only the status line was added, with no incident and no outcome.
        // Together with an empty timeline, this case adds the "timeline is still empty"
        // placeholder.
        if (summaryLines.size == 1 && timeline.isEmpty()) {
            summaryLines.add("Свежая timeline пока пустая.")
        }
        SummaryText(summaryLines.joinToString("\n"))

        // Chips with blank values are dropped. A null or blank last event becomes "" and
        // disappears, while the timeline count is never blank and is always shown.
        val chips = arrayListOf(
            "СТАТУС" to status,
            "ПОСЛЕДНИЙ" to (s.lastEvent?.text?.takeUnless { it.isBlank() } ?: ""),
            "ЛЕНТА" to timeline.size.toString()
        ).filter { it.second.isNotBlank() }
        StatusChips(chips)

        // The logs label and its click handler are both null when focusedLogs finds nothing, so
        // they are always passed as a pair.
        val logsLabel = if (focusedLogs(s, timeline) != null) "ЛОГИ" else null
        val logs = focusedLogs(s, timeline)
        ActionButtonsRow(
            "Назад",
            onBack,
            logsLabel,
            if (logs == null) null else ({ onOpenLogs("ЛОГИ", logs) })
        )

        // The export section exists only when the timeline has a last outcome.
        val outcome = lastOutcome(timeline)
        if (outcome != null) {
            SectionTitle("Экспорт результата")
            val packetLines = ArrayList<String>()
            packetLines.add("Короткий текстовый пакет по последнему action outcome.")
            // A blank formatted time is omitted rather than printed as an empty "Time:" line.
            val time = formatOutcomeTime(outcome).takeUnless { it.isBlank() }
            if (time != null) {
                packetLines.add("Time: $time.")
            }
            // The related incident is the one whose id matches the outcome's non-blank incident id.
            val relatedIncident = incidents.firstOrNull { incident ->
                outcome.incidentId.isNotBlank() && incident.id == outcome.incidentId
            }
            if (relatedIncident != null) {
                val title = relatedIncident.title.takeUnless { it.isBlank() }
                if (title != null) {
                    packetLines.add("Связанный инцидент: $title.")
                }
            }
            packetLines.add("Внутри: outcome summary и focused logs, если они доступны.")
            // The packet sentences are joined with spaces, so the block reads as one paragraph.
            TextBlock("ПАКЕТ РЕЗУЛЬТАТА", packetLines.joinToString(" "), Modifier.fillMaxWidth())

            // Copying runs directly in the click handler, while saving and sharing are launched as
            // coroutines on the caller's scope. Saving goes through exportLauncher and records its
            // path in lastTimelineExportPath.
            ActionButtonsRow(
                "Копировать TXT",
                { copyResultPacket(c, s, outcome, history) },
                "Сохранить",
                { scope.launch { exportResultPacket(s, outcome, exportLauncher, lastTimelineExportPath) } }
            )
            // This row carries a single button with no second label.
            ActionButtonsRow(
                "Поделиться",
                { scope.launch { shareResultPacket(c, s, outcome, history) } }
            )
        }

        // The history block is shown only while history holds a non-null value.
        val historyText = history.value
        if (historyText != null) {
            TextBlock("ИСТОРИЯ", historyText, Modifier.fillMaxWidth())
        }
    }
}

/** The TOP summary of a node as last known: health, load average, the busiest process and how fresh it is. */
@Composable
internal fun ScreenContent(summary: TopSnapshotState) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle("TOP · ${summary.serverName}")
        // Blank health and load values are shown as a dash.
        InfoRow("СОСТОЯНИЕ", summary.health.ifBlank { "—" })
        InfoRow("LOAD", summary.loadAverage.ifBlank { "—" })
        // The process row appears only when the list is non-empty. It shows the total count and
        // the command and CPU percentage of the first entry.
        summary.processes.firstOrNull()?.let { top -> InfoRow("ПРОЦЕССОВ", "${summary.processes.size} · ${top.command} ${top.cpu}% CPU") }
        // The freshness label is drawn in the warning color, and only when it is non-blank.
        if (summary.freshness.label.isNotBlank()) PlainText(summary.freshness.label, StatusTheme.warningColor)
    }
}
