package app.healing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A server's page: what it is, how it runs, its workloads and its open incidents. */
@Composable
fun renderServerPanel(
    padding: PaddingValues,
    server: ServerState,
    capabilities: Set<String>,
    openIncident: (Any?) -> Unit,
    selectSection: (Any?) -> Unit,
    openResource: (Any?) -> Unit,
    backToOverview: () -> Unit,
    openTimeline: () -> Unit,
    openReport: () -> Unit,
    openGraphs: () -> Unit,
    onMessage0: (Any?) -> Unit,
    onMessage1: (Any?) -> Unit,
    onMessage2: (Any?) -> Unit,
    section: AdminScreen,
    refresh: () -> Unit,
) {
    val profile = server.profile
    ScreenColumn(padding, server.name, null) {
        item {
            InfoRow("СОСТОЯНИЕ", server.health, healthColor(server.health))
            InfoRow("АДРЕС", server.address)
            InfoRow("ОС", server.distro)
            InfoRow("РОЛЬ", profile.role)
            InfoRow("CPU / RAM / DISK", "${profile.cpuPercent}% / ${profile.ramPercent}% / ${profile.diskPercent}%")
            InfoRow("АГЕНТ", profile.agentVersion)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = { selectSection(AdminScreen.OVERVIEW) }) { Text("Обзор") }
                TextButton(onClick = { selectSection(AdminScreen.ACTIONS) }) { Text("Действия") }
                TextButton(onClick = { selectSection(AdminScreen.POLICY) }) { Text("Политика") }
            }
        }
        when (section) {
            AdminScreen.ACTIONS -> item { ServerAdminSection(server) }
            AdminScreen.POLICY -> item { ServerPolicySection(server) }
            AdminScreen.OVERVIEW -> {}
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = openTimeline) { Text("Хронология") }
                TextButton(onClick = openReport) { Text("Отчёт") }
                TextButton(onClick = openGraphs) { Text("Графики") }
                TextButton(onClick = { openResource(ActionsHost.NODE) }) { Text("Ресурсы") }
            }
        }
        item { SectionTitle("СЕРВИСЫ") }
        items(profile.workloads) { workload -> InfoRow(workload.name, workload.status, healthColor(if (workload.status == "running") "ok" else "warning")) }
        item { SectionTitle("ИНЦИДЕНТЫ") }
        items(server.incidents) { incident ->
            Text(
                "${incident.severity.uppercase()} · ${incident.summary.ifBlank { incident.problemClass }}",
                color = StatusTheme.highColor,
                modifier = Modifier.fillMaxWidth().clickable { openIncident(incident.incidentId) },
            )
        }
    }
}

/** The server's logs for one unit, filtered by the typed query. */
@Composable
fun ServerDetailContent(padding: PaddingValues, server: ServerState, unit: String, query: String?, onQuery: (Any?) -> Unit) {
    val logs = produceState<LogSnapshotState?>(null, server.name, unit) {
        value = HealingBridge.fetchLogs(HealingBridge.baseUrl, server.name, unit)
    }.value
    ScreenColumn(padding, "Логи · ${server.name}", null) {
        item {
            OutlinedTextField(query.orEmpty(), { onQuery(it) }, Modifier.fillMaxWidth(), label = { Text("Поиск") }, singleLine = true, colors = StatusTheme.cardColors())
        }
        logs?.sections.orEmpty().forEach { section ->
            item { SectionTitle(section.title.ifBlank { section.unit }) }
            items(section.lines.filter { query.isNullOrBlank() || it.contains(query, ignoreCase = true) }) { line -> PlainText(line) }
        }
    }
}

/** The server's timeline. */
@Composable
fun SnapshotContent(padding: PaddingValues, server: ServerState, timeline: TimelineSnapshotState, onClose: () -> Unit, onDismiss: () -> Unit) {
    val report = produceState<ReportState?>(null, server.name) { value = HealingBridge.fetchReport(HealingBridge.baseUrl, server.name) }.value
    ScreenColumn(padding, "Хронология · ${server.name}", onClose) {
        items(report?.timeline ?: timeline.timeline) { entry -> PlainText(describeEntry(entry, server.incidents)) }
    }
}

/** CPU, RAM and disk use over the last hour. */
@Composable
fun renderStats(padding: PaddingValues, server: ServerState, onClose: () -> Unit) {
    ScreenColumn(padding, "Графики · ${server.name}", onClose) {
        item { InfoRow("CPU / RAM / DISK", "${server.profile.cpuPercent}% / ${server.profile.ramPercent}% / ${server.profile.diskPercent}%") }
    }
}

/** The server's TOP: load average and processes. */
@Composable
fun renderServerPanel2(padding: PaddingValues, server: ServerState, top: TopSnapshotState, onClose: () -> Unit) {
    ScreenColumn(padding, "TOP · ${server.name}", onClose) {
        item { InfoRow("LOAD", top.loadAverage) }
        items(top.processes) { p -> PlainText("${p.pid} ${p.user} ${p.cpu}% ${p.mem}% ${p.command}") }
    }
}

/** CPU, memory and disk detail of the server. */
@Composable
fun resourceCard(padding: PaddingValues, server: ServerState, detail: ResourceDetailState, ref: ActionsHost, onClose: () -> Unit, openTop: () -> Unit) {
    ScreenColumn(padding, "Ресурсы · ${server.name}", onClose) {
        item {
            InfoRow("ЯДЕР", detail.cpu.cores.toString())
            InfoRow("LOAD", detail.cpu.loadAverage)
            InfoRow("ПАМЯТЬ", "${detail.memory.usedMemory} / ${detail.memory.totalMemory}")
            InfoRow("ДИСК", detail.disk.physicalTotal)
        }
        items(detail.disk.mounts) { m -> InfoRow(m.target, "${m.used} / ${m.size} (${m.usePct})") }
        item { TextButton(onClick = openTop) { Text("TOP") } }
    }
}
