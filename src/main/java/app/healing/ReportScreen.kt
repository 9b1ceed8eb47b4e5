package app.healing

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable

/** A server's report: its guidance, the recommendations and what happened. */
@Composable
fun ReportContent(
    padding: PaddingValues,
    server: ServerState,
    state: ReportSnapshotState,
    onClose: () -> Unit,
    openLogs: (Any?) -> Unit,
    onDismiss: () -> Unit,
    clearMessage: () -> Unit,
) {
    val report = state.report ?: return
    ScreenColumn(padding, "Отчёт · ${server.name}", onClose) {
        item { PlainText(report.serverGuidance.summary) }
        items(report.recommendations) { PlainText(it) }
        items(report.timeline) { PlainText(describeEntry(it, server.incidents)) }
    }
}

/** Exports of the fleet's inventory on the dashboard. */
@Composable
fun FleetExportSection(overview: OverviewState) {
}
