/*
 * Renders the action area of an incident card: a heading that depends on whether the incident is
 * open, the recommendation, any approval reason, one or two buttons and a result block. When
 * canAct is false, the single button opens the incident's logs. When canAct is true, the primary
 * button runs the approval reset for users with an admin or approver role, or only clears the
 * status for other users, and the logs move to the secondary button. The caller owns isLoading and
 * status, and the status text is shown only while canAct holds.
 */
package app.healing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ActionsSection(
    incident: IncidentState,
    canAct: Boolean,
    isLoading: MutableState<Boolean>,
    status: MutableState<String?>,
    onOpenLogs: (String, String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle(if (isIncidentOpen(incident.status)) "Что делать" else "Если повторится")
        nonBlankOrNull(incident.recommendation)?.let {
            Text(it, color = MutedTextColor, style = MaterialTheme.typography.bodyMedium)
        }
        if (canAct) {
            nonBlankOrNull(incident.approvalReason)?.let {
                InfoBlock("НУЖНО ПОДТВЕРЖДЕНИЕ", it, Modifier.fillMaxWidth())
            }
        }
        // Recomputed only when the server name or incident key changes, so a role change in
        // HealingBridge alone keeps the old value; the role compare ignores case, so "Admin" or
        // "APPROVER" also pass.
        val canRequest = remember(incident.serverName, incidentKey(incident)) {
            HealingBridge.actorIsAdmin || HealingBridge.actorRole.equals("admin", true) || HealingBridge.actorRole.equals("approver", true)
        }
        // The loading check comes first, so "Разрешаю..." shows even for a user whose canRequest
        // is false.
        val primaryLabel = when {
            canAct && isLoading.value -> "Разрешаю..."
            canAct && !canRequest -> "Нет прав на подтверждение"
            canAct -> "Разрешить действие"
            else -> "Логи"
        }
        val onPrimary: () -> Unit = if (canAct) {
            if (canRequest) {
                // Only marks loading and clears the previous result; this lambda sends no request
                // itself.
                // Variant 1 acts only while no approval runs yet, so a second tap sends nothing.
                remember(isLoading, status) {
                    FlagResetAction(isLoading, status, 1).let { reset -> { reset.invoke(); Unit } }
                }
            } else {
                // Users without rights get a button that only clears the previous result and sends
                // nothing.
                remember(status) { { status.value = null } }
            }
        } else {
            remember(onOpenLogs, incident) { { onOpenLogs(incident.serverName, incidentKey(incident)) } }
        }
        // Logs stay reachable as a secondary button while an action is offered
        val secondaryLabel = if (canAct) "Логи" else null
        val onSecondary: (() -> Unit)? = if (canAct) {
            remember(onOpenLogs, incident) { { onOpenLogs(incident.serverName, incidentKey(incident)) } }
        } else {
            null
        }
        ActionButtons(primaryLabel, onPrimary, secondaryLabel, onSecondary)
        // A leftover status is hidden, though not cleared, once canAct turns false.
        if (canAct) {
            status.value?.let {
                InfoBlock("РЕЗУЛЬТАТ", it, Modifier.fillMaxWidth())
            }
        }
    }
}
