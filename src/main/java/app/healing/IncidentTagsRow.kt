/*
 * Lays out an incident's chips inside a flow row in a fixed order: status, severity, optional
 * version, label and optional auth backend. A supplied state name replaces the incident status and
 * takes its color from the remediation state rather than from the status.
 */
package app.healing

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class IncidentTagsRow(
    private val stateName: String?,
    private val incident: IncidentState,
    private val valueColor: Color,
    private val labelColor: Color,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        val incident = incident
        val state = stateName
        val status = state ?: incident.status
        val stateColor = if (state != null) {
            // Lowercasing first makes the match case-insensitive, so "Action_Failed" still gets
            // the critical color; any unlisted state falls back to neutral.
            when (incident.remediationState.lowercase()) {
                "incident_remediated", "verified_action_only" -> StatusTheme.lowColor
                "needs_manual_review", "in_progress", "action_only", "action_succeeded_incident_open" -> StatusTheme.highColor
                "action_failed", "verification_failed" -> StatusTheme.criticalColor
                else -> StatusTheme.neutralColor
            }
        } else {
            StatusTheme.colorForStatus(incident.status)
        }
        StatusChip(status, stateColor)
        StatusChip(incident.severity, valueColor)
        // A blank version gets no chip; "2.4" shows as "v2.4".
        incident.serviceVersion.takeIf { it.isNotBlank() }?.let { StatusChip("v$it", StatusTheme.neutralColor) }
        StatusChip(incidentLabel(incident), labelColor)
        if (incident.authBackend.isNotBlank()) {
            StatusChip(incident.authBackend.uppercase(), StatusTheme.neutralColor)
        }
    }
}
