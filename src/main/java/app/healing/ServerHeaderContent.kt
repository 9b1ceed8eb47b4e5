/*
 * Renders one incident's header card in one of two layouts chosen by kind. Kind 0 shows chips, a
 * headline and up to two evidence lines. Any other kind maps the last action status to a fixed
 * sentence, then adds the action description and any action error. IncidentPanel builds the object
 * and calls it at once, passing 1 for the internal-actions view.
 */
package app.healing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale

class ServerHeaderContent(
    private val incident: IncidentState,
    private val kind: Int,
) : @Composable () -> Unit {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun invoke() {
        when (kind) {
            0 -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    IncidentChips(incident)
                }
                SectionLabel("Что случилось")
                val summary = incident.summary.normalizeText()
                val evidence = incident.evidence
                // Headline priority: a summary containing Cyrillic; else a Cyrillic problem class
                // (the raw class when the normalized one is blank) wrapped in a sentence; else the
                // summary as is, the first non-blank evidence line, or a generic sentence naming
                // the server. Example: summary "disk full" with a blank class gives "disk full" as
                // the headline.
                val title = if (summary != null && summary.containsCyrillic()) {
                    summary
                } else {
                    val problemClass = incident.problemClass.ifBlank { incident.rawProblemClass }
                    if (problemClass.isNotBlank() && problemClass.containsCyrillic()) {
                        "Агент зафиксировал: ${problemClass}."
                    } else {
                        summary ?: evidence.firstOrNull { it.isNotBlank() }
                        ?: "Агент зафиксировал проблему на ноде ${incident.serverName}."
                    }
                }
                Text(
                    title,
                    color = StatusTheme.normalColor,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Evidence lines that differ from the headline; the summary goes first when it is not the headline itself.
                val orderedEvidence = buildList {
                    // Both sides are trimmed, so an evidence line that differs from the headline
                    // only by surrounding spaces is dropped.
                    evidence.filter { it.isNotBlank() && it.trim() != title.trim() }.forEach(::add)
                    // The summary goes to index 0 unless it equals the headline or is already in
                    // the list; this check is exact, not trimmed.
                    summary?.also { normalizedSummary ->
                        if (normalizedSummary != title && !contains(normalizedSummary)) add(
                            0,
                            normalizedSummary
                        )
                    }
                }
                // Only two entries show: with summary S (not the headline) and evidence A, B, the
                // card shows S and A.
                orderedEvidence.take(2).forEach { item ->
                    Text(
                        item,
                        color = StatusTheme.warningColor,
                        fontFamily = FontFamily.Monospace,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            else -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionLabel("Что сделал агент")
                // Trimming and lowercasing make the match ignore case and spaces, so "
                // Action_Failed " matches "action_failed".
                val lastAction = incident.lastActionStatus.trim().lowercase(Locale.ROOT)
                val remediationState = isIncidentOpen(incident.status)
                val hasActionDescription = describeLastAction(incident) != null
                // Known statuses are checked first. For any other status, a closed incident is
                // handled before the approval flag, so a closed incident that still requires
                // approval reads as closed.
                val statusText = when {
                    lastAction == "incident_remediated" ->
                        "Агент исправил проблему, повторная проверка это подтвердила."
                    // These three statuses share one pair of messages, split on what
                    // isIncidentOpen reports for the incident's status.
                    lastAction == "verified_action_only" ||
                            lastAction == "action_succeeded_incident_open" ||
                            lastAction == "action_only" ->
                        if (remediationState) {
                            "Действие выполнено, но проблема пока не ушла — агент продолжает наблюдать."
                        } else {
                            "Действие выполнено, проблема больше не наблюдается."
                        }
                    lastAction == "action_failed" -> "Действие агента завершилось ошибкой — проблему нужно разобрать вручную."
                    lastAction == "verification_failed" -> "Действие выполнено, но повторная проверка не подтвердила исправление."
                    lastAction == "needs_manual_review" -> "Автоматически это не исправить — нужно решение оператора."
                    lastAction == "in_progress" -> "Агент сейчас исправляет проблему."
                    !remediationState && hasActionDescription -> "Инцидент закрыт после действия агента."
                    !remediationState -> "Проблема больше не наблюдается — инцидент закрыт без действий агента."
                    incident.requiresApproval -> "Агент ждёт вашего подтверждения, чтобы начать исправление."
                    hasActionDescription -> "Агент выполнил действие, проблема ещё наблюдается."
                    else -> "Агент пока ничего не делал по этому инциденту."
                }
                Text(
                    statusText,
                    color = StatusTheme.normalColor,
                    style = MaterialTheme.typography.bodyMedium,
                )
                describeLastAction(incident)?.also { description ->
                    Text(
                        description,
                        color = StatusTheme.warningColor,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The error block appears only for a non-blank message; whitespace alone hides it.
                val actionError = incident.lastAction.errorMessage
                if (actionError.isNotBlank()) {
                    DetailBlock("ОШИБКА ДЕЙСТВИЯ", actionError, Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/** The incident's header block: its description, or with [showInternalActions] what the agent did (ServerHeaderRows kinds 1 and 2). */
@Composable
fun IncidentPanel(incident: IncidentState, showInternalActions: Boolean = false) = ServerHeaderContent(incident, if (showInternalActions) 1 else 0)()
