/*
 * Supplies the data types and small composables that the health detail and the process list are
 * assembled from. HealthItem and HealthSection carry a check's findings as display text. The
 * extension properties derive a process name from its command and an agent note from the transport
 * code; for example, a command "/usr/bin/python3 app.py" is named "python3". The composables wrap
 * ScreenParts' headers and rows with fixed labels, and agent actions leave only through a (server
 * name, action id) callback, so nothing here runs an action itself.
 */
package app.healing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*
 * What ScreenCallbacks.kt's lists are built from: a health check's detail (healthDetailContent) and
 * a server's process list with its per-process actions (serverProcessesContent).
 */

/** One health check of a server: its status, a summary line and its sections. */
data class HealthItem(val title: String, val status: String, val summary: String, val sections: List<HealthSection>)

/** A titled group of a health check's findings. */
data class HealthSection(val title: String, val lines: List<String>)

/** A process is named by its command. */
val ProcessStatState.name: String get() = command.substringAfterLast('/').substringBefore(' ')

/** What the agent says about itself; blank while its transport is fine. */
data class AgentNote(val message: String)

/** The agent's note from the summary's transport code: an unreachable agent leaves the last snapshot shown. */
val ServerSummaryState.agent: AgentNote
    get() = AgentNote(
        when (transportCode.trim().lowercase()) {
            "", "ok" -> ""
            "offline", "unreachable" -> "Агент не ответил: показан последний снимок."
            else -> "Связь с агентом: $transportCode"
        }
    )

/**
 * The subtitle joins the server's name and health with a middle dot.
 */
@Composable
fun DetailHeader(server: ServerState, title: String, onBack: () -> Unit) = ScreenHeader(title, "${server.name} · ${server.health}", onBack)

/**
 * The status row is coloured by healthColor; a blank summary is left out, so only the status line
 * remains.
 */
@Composable
fun HealthOverview(detail: HealthItem) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        InfoRow("СТАТУС", detail.status, healthColor(detail.status))
        if (detail.summary.isNotBlank()) PlainText(detail.summary)
    }
}

/**
 * A null colour falls back to InfoText's muted warning colour.
 */
@Composable
fun EmptySectionsHint() = InfoText("Проверка не прислала подробностей.", null)

/**
 * A section's lines are joined with newlines into one text block that spans the width.
 */
@Composable
fun HealthSectionCard(section: HealthSection) = TextBlock(section.title, section.lines.joinToString("\n"), Modifier.fillMaxWidth())

/**
 * The process list's header carries the fixed title "Процессы" over the server's name and health.
 */
@Composable
fun ServerHeader(server: ServerState, onBack: () -> Unit) = DetailHeader(server, "Процессы", onBack)

/** The server-wide actions of the process list: the agent's check and repair. */
@Composable
fun ServerActionsCard(server: ServerState, onProcessAction: (String, String) -> Unit) = AgentCommandButtons { onProcessAction(server.name, it) }

/** The agent's check and repair buttons (AgentCommandAction kinds 0 and 1); [host] runs the action id. */
@Composable
fun AgentCommandButtons(host: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both buttons use the same host callback and differ only in the kind number, so
        // ServerActionsCard delivers either one with the server's name as the first argument.
        TextButton(onClick = AgentCommandAction(0, host)) { Text("Проверить агента", color = StatusTheme.lowColor) }
        TextButton(onClick = AgentCommandAction(1, host)) { Text("Починить агента", color = StatusTheme.lowColor) }
    }
}

/**
 * The message is empty when the trimmed, lower-cased transport code is "" or "ok", so the card
 * then shows no text. "offline" or "unreachable" gives the last-snapshot note, and any other code
 * is quoted as it came.
 */
@Composable
fun AgentNoteCard(server: ServerState) = InfoText(server.summary.agent.message, StatusTheme.highColor)

/**
 * A process row of the list. The bridge runs no action on a single process (its admin actions are
 * the server's own list, the agent's check and repair, and updates), so a row offers none; the
 * server-wide ones are in ServerActionsCard.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
fun ProcessRow(process: ProcessInfo, onProcessAction: (String, String) -> Unit) = ProcessRow(process)
