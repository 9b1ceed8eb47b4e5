package app.healing

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable

/** One incident: what happened, what the agent did, the evidence and the recommendation. */
@Composable
fun IncidentContent(
    padding: PaddingValues,
    server: ServerState?,
    incident: IncidentState,
    freshness: FreshnessState,
    onMessage: (Any?) -> Unit,
    openIncident: (Any?) -> Unit,
    openReport: (Any?) -> Unit,
    openLogs: (Any?) -> Unit,
    onClose: () -> Unit,
    refresh: () -> Unit,
) {
    ScreenColumn(padding, incident.problemClass.ifBlank { "Инцидент" }, onClose) {
        item {
            InfoRow("СЕРВЕР", incident.serverName.ifBlank { server?.name.orEmpty() })
            InfoRow("СТАТУС", statusText(incident))
            InfoRow("ВАЖНОСТЬ", incident.severity, healthColor(if (incident.severity == "critical") "critical" else "warning"))
            PlainText(incident.summary)
        }
        item { SectionTitle("РЕКОМЕНДАЦИЯ") }
        item { PlainText(incident.recommendation) }
        item { SectionTitle("ДОКАЗАТЕЛЬСТВА") }
        items(incident.evidence) { PlainText(it) }
    }
}

/** The fleet's open incidents on the dashboard. */
@Composable
fun FleetIncidentsSection(overview: OverviewState, openIncident: (ServerState, IncidentState) -> Unit) {
}

/** A server's automation policy and credentials (its page's "Политика" section). */
@Composable
fun ServerPolicySection(server: ServerState, includedTiers: Set<String>) {
}
