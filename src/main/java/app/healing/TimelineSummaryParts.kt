/*
 * Exposes the timeline snapshot, server and incident fields under the names the summary screen
 * reads, and builds the text packet for one timeline entry. The packet goes out through the
 * clipboard, the system save dialog or a share chooser. buildOutcomePacket and
 * preparePendingReportExport both feed entryPacket, which gathers the entry's line, time, incident
 * and log unit into a file name and text. The copy and share paths report success or failure by
 * adding a line to a shared history state. The export path instead records the file name before
 * the save dialog's callback runs.
 */
package app.healing

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*
 * What ScreenContent (the timeline's operational summary and its result packet) reads and calls.
 * The timeline's "outcome" is its newest action entry, as findActionEntry finds it.
 */

/** The snapshot's timeline entries, newest first. */
val TimelineSnapshotState.entries: List<TimelineEntryState> get() = timeline

/** A server's status is its health. */
val ServerState.status: String get() = health

/** The server's latest reported event: its last incident as one line. */
val ServerState.lastEvent: ServerEvent? get() = lastIncident?.let { ServerEvent(listOf(it.problemClass, it.relativeSeen.trim()).filter { part -> part.isNotBlank() }.joinToString(" · ")) }

/** One event line of a server. */
data class ServerEvent(val text: String)

/** An incident's title is its problem class, its id the incident id. */
val IncidentState.title: String get() = problemClass

/** When the incident was last seen, as the incident lists show it. */
fun incidentTimeLabel(incident: IncidentState): String = incidentLabel(incident)

/** The newest action outcome of the timeline, or null when the agent has done nothing yet. */
fun lastOutcome(timeline: List<TimelineEntryState>): TimelineEntryState? = findActionEntry(timeline)

/** An outcome as one line: action, time, message and the incident it belongs to. */
fun outcomeSummary(outcome: TimelineEntryState, incidents: List<IncidentState>): String = describeEntry(outcome, incidents)

/** An outcome's time, formatted; blank when the bridge gave none. */
fun formatOutcomeTime(outcome: TimelineEntryState): String = entryLabel(outcome)

/**
 * The unit whose logs explain the server's current focus: the service of the last action's
 * incident (or of the last incident), looked up among the server's workloads; null when none runs.
 */
fun focusedLogs(server: ServerState, timeline: List<TimelineEntryState>): String? {
    // The service named by lastActionSummary is the search key, and a null from it ends the lookup
    // with no unit.
    val service = lastActionSummary(server, timeline) ?: return null
    // The first workload in profile order wins, matched by a case-insensitive equal name or unit
    // prefix. For example, service "nginx" matches a workload whose unit is "nginx.service".
    val workload = server.profile.workloads.firstOrNull { it.name.equals(service, ignoreCase = true) || it.unit.startsWith(service, ignoreCase = true) }
    // A workload with a blank unit falls back to its name, so a match always yields some text.
    return workload?.let { it.unit.ifBlank { it.name } }
}

@Composable
fun SummaryText(text: String) = PlainText(text)

/** A row of label/value chips. */
@Composable
fun StatusChips(chips: List<Pair<String, String>>) {
    // Chips keep the list's order, 12dp apart.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only the chip labelled "СТАТУС" is coloured by healthColor of its value; every other
        // chip uses the normal colour.
        chips.forEach { (label, value) ->
            Text("$label $value", color = if (label == "СТАТУС") healthColor(value) else StatusTheme.normalColor, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
fun TextBlock(title: String, text: String, modifier: Modifier) = AppHelpers.LabeledBlock(title, text, modifier)

/** The short text packet of the last action outcome: the outcome and, when known, the focused logs' unit. */
fun buildOutcomePacket(server: ServerState, outcome: TimelineEntryState): PendingReportExport =
    entryPacket("outcome", "Пакет результата · ${server.name} · ${server.health}", "Outcome", server, outcome, server.incidents)

/**
 * A timeline entry's text packet, named [kind]-server-stamp: [header], the entry under [label], its
 * time, its incident (from [incidents]) and the focused logs' unit.
 */
private fun entryPacket(kind: String, header: String, label: String, server: ServerState, entry: TimelineEntryState, incidents: List<IncidentState>): PendingReportExport {
    // The header and the entry line are always present, and the lines after them are added only
    // when they have content.
    val lines = ArrayList<String>()
    lines += header
    lines += "$label: ${describeEntry(entry, incidents)}"
    // A blank formatted time omits the Time line instead of printing an empty one.
    formatOutcomeTime(entry).takeUnless { it.isBlank() }?.let { lines += "Time: $it" }
    // An entry with a blank incidentId never matches, even an incident whose id is also blank.
    incidents.firstOrNull { entry.incidentId.isNotBlank() && it.incidentId == entry.incidentId }?.let { lines += "Инцидент: ${it.problemClass} · ${statusText(it)}" }
    // focusedLogs is given a timeline holding only this entry, so the unit follows this entry
    // rather than the whole timeline.
    focusedLogs(server, listOf(entry))?.let { lines += "Focused logs: $it" }
    // The stamp keeps at most 12 digits of occurredAt. For example, "T12:05:33" gives "120533".
    val stamp = entry.occurredAt.filter { it.isDigit() }.take(12)
    // With server web-01 and that stamp, the name is "outcome-web-01-120533.txt". A time with no
    // digits gives "outcome-web-01.txt".
    return PendingReportExport("$kind-${server.name}${if (stamp.isBlank()) "" else "-$stamp"}.txt", lines.joinToString("\n"))
}

/** Adds [line] under what the packet's history already says. */
private fun appendHistory(history: MutableState<String?>, line: String) {
    // listOfNotNull drops a null history, so the first line stands alone without a leading
    // newline.
    history.value = listOfNotNull(history.value, line).joinToString("\n")
}

/** Copies the outcome packet's text to the clipboard. */
fun copyResultPacket(context: Context, server: ServerState, outcome: TimelineEntryState, history: MutableState<String?>) {
    val packet = buildOutcomePacket(server, outcome)
    // The nullable cast lets a missing clipboard service end in a history line instead of a crash.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
    if (clipboard == null) {
        appendHistory(history, "Буфер обмена недоступен.")
        return
    }
    // The packet's file name becomes the clip's label, and its content the clipped text.
    clipboard.setPrimaryClip(ClipData.newPlainText(packet.fileName, packet.content))
    appendHistory(history, "Скопировано: ${packet.fileName}")
}

/** Asks where to save the outcome packet; the launcher's callback writes it ([lastTimelineExportPath] names the file). */
fun exportResultPacket(
    server: ServerState,
    outcome: TimelineEntryState,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    lastTimelineExportPath: MutableState<String?>,
) {
    val packet = buildOutcomePacket(server, outcome)
    // The name is stored before launching because the launcher's result carries only a Uri, so the
    // callback reads the name from this state.
    lastTimelineExportPath.value = packet.fileName
    // The file name is passed as the dialog's suggested document name.
    exportLauncher.launch(packet.fileName)
}

/** Shares the outcome packet as a text file through the chooser. */
fun shareResultPacket(context: Context, server: ServerState, outcome: TimelineEntryState, history: MutableState<String?>) {
    val packet = buildOutcomePacket(server, outcome)
    // Any exception from writing or sharing the file is caught and reported in the history, so a
    // share failure never leaves this function.
    val line = runCatching {
        // writeShareFile writes the packet first, and its result is what shareFile hands to the
        // chooser as plain text.
        shareFile(context, writeShareFile(context, packet.fileName, packet.content), packet.fileName, "text/plain", packet.content)
        "Отправлено: ${packet.fileName}"
    }.getOrElse { "Не удалось поделиться пакетом: ${it.message ?: "ошибка"}" }
    appendHistory(history, line)
}

/** Told the file name once a packet waits for its file (ReloadJob). */
fun interface ReloadListener {
    fun onComplete(fileName: String)
}

/** The text packet of one timeline entry of [server]: the entry, its time, its incident (from [incidents]), the focused logs' unit and the bridge. */
fun preparePendingReportExport(server: ServerState, entry: TimelineEntryState, incidents: List<IncidentState>, baseUrl: String): PendingReportExport =
    entryPacket("event", "Пакет события · ${server.name} · мост $baseUrl", "Событие", server, entry, incidents)
