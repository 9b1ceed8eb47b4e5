/*
 * Builds a server's report screen and the fleet inventory export section from state holders and
 * helper composables. ReportContent recomputes the verdict, the unacknowledged incidents, the
 * grouped events and a focus incident from the server on every composition, and feeds them into
 * lazy items. Export state, meaning a pending packet that waits for its document picker and the
 * message lines, is kept in remembered states. Acknowledgements are stored in shared preferences
 * and read only when the screen first composes. FleetExportSection likewise keeps node selection,
 * field toggles and progress in remembered states and passes them to the inventory screens and to
 * jobs launched on its coroutine scope.
 */
package app.healing

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A server's report: the verdict, the incidents that need attention, what the agent did, the
 * node's services, sending the report and the incident and result packets.
 */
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
    // The screen draws nothing until the snapshot holds a report.
    val report = state.report ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A message line for sending the report and one for the packets; one export waits for its file.
    val reportText = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val pending = remember { mutableStateOf<PendingReportExport?>(null) }
    // A packet's message (saved, shared, cancelled) goes away by itself after a while.
    ClearStatusAfterDelay(message)
    // The CreateDocument result carries only the chosen Uri. Each launcher therefore gets a writer
    // bound to pending and message, and savePacket fills pending before the picker opens.
    val saveIncident = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain"), remember { DocumentWriter(pending, message, context, 0) })
    val saveResult = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain"), remember { DocumentWriter(pending, message, context, 2) })
    // Seeded from preferences once, when the screen enters composition; later acknowledgements add
    // to this list and write the whole list back.
    val acknowledged = remember { mutableStateListOf<String>().apply { addAll(acknowledgedIncidents(context)) } }
    val showAll = remember { mutableStateOf(false) }
    val showRecommendations = remember { mutableStateOf(false) }
    val verdict = reportVerdict(server)
    // acknowledged is a snapshot state list read here, so an incident leaves the attention list as
    // soon as its key is added.
    val attention = filterRelevant(server.incidents).filter { incidentKey(it) !in acknowledged }
    val events = reportEvents(report.timeline)
    // The focus is the first unacknowledged relevant incident, falling back to the first relevant
    // one, so acknowledging everything keeps the packets section; with no relevant incidents there
    // is no focus and no packets.
    val focus = attention.firstOrNull() ?: filterRelevant(server.incidents).firstOrNull()
    ScreenColumn(padding, "Отчёт · ${server.name}", onClose) {
        // The verdict card (ProcessCardContent kind 1): headline with its dot, open, fixed and total.
        item { ProcessCard(1, if (verdict.healthy) StatusTheme.lowColor else StatusTheme.criticalColor, verdict) }
        item { PlainText(report.serverGuidance.summary) }
        // The node's report header, its last known TOP summary and the recommendations (folded past five).
        LazyListContent(server, onClose, buildTopSummary(server, server.name), "Рекомендации", report.recommendations, showRecommendations)(this)
        if (attention.isNotEmpty()) item {
            ReportContent(attention, 1, { incident: IncidentState ->
                acknowledged += incidentKey(incident)
                acknowledgeIncidents(context, acknowledged)
            })()
        }
        // Shows the first RECENT_EVENTS grouped events until the callback sets showAll; after
        // that, all events are listed for as long as the screen stays composed.
        item { ReportContent(if (showAll.value) events else events.take(RECENT_EVENTS)) { showAll.value = true }() }
        item { ReportContent(server, 3, { unit: Any?, _: Any? -> openLogs(unit) })() }
        // The full report text is rebuilt on each composition from the current server and the
        // current bridge URL.
        item { ReportItemContent(context, server, exportReport(server, report, HealingBridge.baseUrl).content, reportText, scope, report)(this) }
        // Packets are built only when a button is tapped, from the focus incident. Saving stores
        // the packet in pending and opens the picker with its file name; sharing launches on this
        // screen's scope.
        if (focus != null) item {
            // The packets section is drawn through its restart lambda (ReportScreenRenderer).
            ReportScreenRenderer(
                PaddingValues(vertical = 8.dp), server, focus, state.freshness,
                { savePacket(pending, buildIncidentPacket(server, focus, PacketDefaults.source)) { saveIncident.launch(it) } },
                { sharePacket(scope, ShareIncidentPacket(server, focus, context, message, null)) },
                { savePacket(pending, buildResultPacket(server, report, server.incidents, HealingBridge.baseUrl)) { saveResult.launch(it) } },
                { scope.launch { PacketShareJob(server, report, context, message).run() } },
                { unit: Any?, _: Any? -> openLogs(unit) },
                onDismiss,
                0,
            ).invoke(currentComposer, 0)
        }
        // Drawn in the high color as the list's last item whenever a packet message is set.
        message.value?.let { text -> item { PlainText(text, StatusTheme.highColor) } }
    }
}

private const val RECENT_EVENTS = 5

/** The incident packet and the result packet of the report's focus incident: saved to a file or shared. */
@Composable
fun renderReport(
    padding: PaddingValues,
    server: ServerState,
    incident: IncidentState,
    freshness: FreshnessState,
    saveIncidentPacket: () -> Unit,
    shareIncidentPacket: () -> Unit,
    saveResultPacket: () -> Unit,
    shareResultPacket: () -> Unit,
    openLogs: (Any?, Any?) -> Unit,
    onClose: () -> Unit,
) {
    // Every button only calls the callback it was given; the packets are built and saved by the
    // caller.
    Column(Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionTitle("Пакеты")
        PlainText("${incident.problemClass.ifBlank { "инцидент" }} · ${statusText(incident)}")
        if (freshness.label.isNotBlank()) PlainText("${StatusTheme.formatMode(freshness.mode)} · ${freshness.label}", StatusTheme.warningColor)
        ActionButtonsRow("Сохранить пакет инцидента", saveIncidentPacket, "Поделиться пакетом инцидента", shareIncidentPacket)
        ActionButtonsRow("Сохранить пакет результата", saveResultPacket, "Поделиться пакетом результата", shareResultPacket)
        // A logs button appears only when one of the server's workloads has exactly the incident's
        // service name.
        val workload = server.profile.workloads.firstOrNull { it.name == incident.serviceName }
        // openLogs receives the workload's unit, or its name when the unit is blank, followed by
        // the name itself.
        ActionButtonsRow("Закрыть отчёт", onClose, workload?.let { "Логи ${it.name}" }, workload?.let { { openLogs(it.unit.ifBlank { it.name }, it.name) } })
    }
}

/**
 * pending has to be set before pick runs, because the picker's result returns only the chosen
 * location.
 */
private fun savePacket(pending: MutableState<PendingReportExport?>, packet: PendingReportExport, pick: (String) -> Unit) {
    pending.value = packet
    pick(packet.fileName)
}

@Suppress("UNCHECKED_CAST")
private fun sharePacket(scope: CoroutineScope, job: ShareIncidentPacket) {
    scope.launch(block = job as suspend CoroutineScope.() -> Unit)
}

/** Open, fixed and all incidents of the server; the headline names the worst open one. */
fun reportVerdict(server: ServerState): ReportVerdict {
    // filterRelevant decides which incidents count as open; every other incident counts as fixed,
    // so fixed equals total minus open.
    val open = filterRelevant(server.incidents)
    val total = server.incidents.size
    // The headline names the first open incident by its problem class, or by its summary when the
    // class is blank.
    val headline = open.firstOrNull()?.let { "Требует внимания: ${it.problemClass.ifBlank { it.summary }}" } ?: "Открытых инцидентов нет"
    // With 12 incidents and 3 open, the verdict is not healthy, with open 3, fixed 9 and total 12;
    // the last flag turns true from VERDICT_CAP incidents upward.
    return ReportVerdict(headline, open.isEmpty(), open.size, total - open.size, total, total >= VERDICT_CAP)
}

private const val VERDICT_CAP = 100

/** Timeline rows as agent events, newest first; a row repeating the one before it only counts up. */
fun reportEvents(timeline: List<TimelineEntryState>): List<ReportEvent> {
    // Only consecutive duplicates merge. Entries A, A, B, A give A ×2, B, A, because equal rows
    // further apart are kept separate.
    val events = ArrayList<ReportEvent>()
    for (entry in timeline) {
        // A blank title falls back to the kind and a blank relative time to the raw timestamp; a
        // blank kind or severity becomes null.
        val event = ReportEvent(entry.title.ifBlank { entry.kind }, entry.message, entry.relativeTime.ifBlank { entry.occurredAt }, 1, entry.kind.ifBlank { null }, entry.severity.ifBlank { null })
        val last = events.lastOrNull()
        // Equality is checked on title and detail only, so rows that differ only in time are still
        // merged into the first row's time.
        if (last != null && last.title == event.title && last.detail == event.detail) events[events.size - 1] = last.copy(repeat = last.repeat + 1)
        else events += event
    }
    return events
}

/** Incidents acknowledged on the report stay out of "Требует внимания", across launches too. */
private fun acknowledgedIncidents(context: Context): Set<String> =
    context.getSharedPreferences("healing_bridge_prefs", Context.MODE_PRIVATE).getStringSet(KEY_ACKNOWLEDGED, null).orEmpty()

private fun acknowledgeIncidents(context: Context, keys: List<String>) {
    // The stored set is replaced as a whole, so keys must hold every acknowledged incident; apply
    // writes to disk in the background.
    context.getSharedPreferences("healing_bridge_prefs", Context.MODE_PRIVATE).edit().putStringSet(KEY_ACKNOWLEDGED, keys.toSet()).apply()
}

private const val KEY_ACKNOWLEDGED = "acknowledged_incidents"

/** Active workload states: running, active or ok. */
fun isActiveStatus(status: String): Boolean = status.trim().lowercase() in setOf("running", "active", "ok")

/**
 * One incident that needs attention; any severity other than "critical" is drawn in the warning
 * color, and the Принять button calls onAcknowledge.
 */
@Composable
fun IncidentCard(state: IncidentState, onAcknowledge: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text("${state.severity.uppercase()} · ${state.problemClass}", color = healthColor(if (state.severity == "critical") "critical" else "warning"), fontWeight = FontWeight.Bold)
        PlainText(state.summary)
        Text(incidentLabel(state), color = StatusTheme.warningColor, style = MaterialTheme.typography.labelSmall)
        TextButton(onClick = onAcknowledge) { Text("Принять", color = StatusTheme.lowColor) }
    }
}

/**
 * One timeline event; its title gets " ×3" when three equal rows were merged, and critical or high
 * severity uses the high color.
 */
@Composable
fun ShowEventItem(event: ReportEvent) {
    Column {
        Text(
            event.title + (if (event.repeat > 1) " ×${event.repeat}" else ""),
            color = if (event.severity == "critical" || event.severity == "high") StatusTheme.highColor else StatusTheme.normalColor,
            fontWeight = FontWeight.SemiBold,
        )
        // Time and detail are joined with " · " after blank parts are dropped, so a row with no
        // time shows only its detail.
        Text(listOf(event.time, event.detail).filter { it.isNotBlank() }.joinToString(" · "), color = StatusTheme.warningColor, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A tappable service row; the status passes through isActiveStatus, so " Running " is colored as
 * active.
 */
@Composable
fun ServiceRow(workload: WorkloadState, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(workload.name, color = StatusTheme.normalColor, modifier = Modifier.weight(1f))
        Text(workload.status, color = healthColor(if (isActiveStatus(workload.status)) "ok" else "warning"))
    }
}

/** Two buttons on one row; the second only when it has both a label and an action. */
@Composable
fun ActionButtonsRow(firstLabel: String, onFirst: () -> Unit, secondLabel: String? = null, onSecond: (() -> Unit)? = null) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onFirst) { Text(firstLabel, color = StatusTheme.lowColor) }
        if (secondLabel != null && onSecond != null) TextButton(onClick = onSecond) { Text(secondLabel, color = StatusTheme.lowColor) }
    }
}

/** A lazy item's content on its own surface; the modifier is optional. */
@Composable
fun AppScaffold(modifier: Modifier?, content: @Composable () -> Unit) {
    // With no modifier given, the content fills the width.
    Column(modifier ?: Modifier.fillMaxWidth()) { content() }
}

/**
 * Shared button content: the bold "Подтвердить" label for confirm buttons, usable in any row
 * scope.
 */
object ButtonContents {
    val dangerLabel: @Composable RowScope.() -> Unit = { Text("Подтвердить", fontWeight = FontWeight.SemiBold) }
}

/**
 * Exports of the fleet's inventory on the dashboard: the CSV of the chosen nodes and groups (copied,
 * saved to a picked file or shared), and the inventory report collected from the bridge.
 */
@Composable
fun FleetExportSection(overview: OverviewState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val servers = overview.servers
    // Node selection is a list of name-to-flag pairs with every node included at first; it is
    // rebuilt whenever the list of server names changes, which also resets any unticked nodes.
    val nodes = remember(servers.map { it.name }) { mutableStateListOf<Any?>().apply { servers.forEach { add(it.name to true) } } }
    val groupFilter = remember { mutableStateListOf<String>() }
    // Five field toggles, all off at first, destructured in order as CPU, RAM, HDD, OS and kernel;
    // the fixed count keeps the remember calls in a stable order.
    val fields = List(5) { remember { mutableStateOf(false) } }
    val (showCpu, showRam, showHdd, showOs, showKernel) = fields
    val showHeader = remember { mutableStateOf(true) }
    val textScale = remember { mutableStateOf(1f) }
    val title = remember { mutableStateOf<String?>("inventory") }
    val exportedText = remember { mutableStateOf<String?>(null) }
    val exportStatus = remember { mutableStateOf<String?>(null) }
    val pending = remember { mutableStateOf<PendingReportExport?>(null) }
    val writer = remember { ExportFileHandler(pending, context) }
    // The picker's result goes to the writer, which shares pending with the exporter that launches
    // the picker.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { writer(it) }
    val exporter = remember(launcher) { InventoryExporter(launcher, pending) }
    // Each entry is read back as a pair, and only names whose flag is true stay selected.
    val included = nodes.map { it as Pair<*, *> }.filter { it.second == true }.map { it.first }
    // An empty group filter means all groups; otherwise a node must be both selected and in one of
    // the chosen groups.
    val nodeList = servers.filter { it.name in included && (groupFilter.isEmpty() || it.group in groupFilter) }
    // The groups offered for filtering are the distinct non-blank group names, in server order.
    val groups = servers.map { it.group }.filter { it.isNotBlank() }.distinct()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle("ЭКСПОРТ INVENTORY")
        // The two counts passed are 2 plus the number of enabled fields, and the node count plus
        // one when the header is on; 3 nodes with CPU, RAM and the header give 4 and 4.
        InventoryExportScreen(
            nodes, groups, servers.associate { it.name to it.group }, groupFilter, nodeList,
            2 + fields.count { it.value }, nodeList.size + (if (showHeader.value) 1 else 0),
            scope, context.getSystemService(ClipboardManager::class.java)!!, exporter, context,
            showCpu, showRam, showHdd, showOs, showKernel, showHeader, textScale, title, exportedText, exportStatus,
        )()
        // The inventory report: the five sections it reads, its progress and what it produced.
        val sections = List(5) { remember { mutableStateOf(true) } }
        val loading = remember { mutableStateOf(false) }
        val progress = remember { mutableStateOf(0f) }
        val status = remember { mutableStateOf("") }
        val inventory = remember { mutableStateOf<InventoryPacket?>(null) }
        val copyStatus = remember { mutableStateOf<String?>(null) }
        // "Copied" gives way to the card's usual line again after 4 s.
        ClearStatusMessageAfterDelay(copyStatus)
        // Rebuilt on every composition from the bridge URL current at that moment.
        val session = SessionInfo(HealingBridge.baseUrl)
        val names = nodeList.map { it.name }
        // The card's line shows the copy status first, then the collected inventory's file name,
        // then the selected node names. Its three actions launch on this composable's scope, so
        // leaving the screen cancels them.
        InventoryExportCard(
            "Inventory · ${names.size} ${StatusTheme.pluralizeNode(names.size)}",
            copyStatus.value ?: inventory.value?.let { "Собрано: ${it.snapshot.fileName}" } ?: names.joinToString(),
            loading.value,
            { scope.launch { InventoryRefresher(names, session, exporter, loading, progress, status, sections[0], sections[1], sections[2], sections[3], sections[4], inventory)() } },
            progress.value,
            status.value,
            { launchExport(scope, InventoryExportCoroutine(nodeList, nodes, context, loading, progress, status, showCpu, showRam, showHdd, showOs, showKernel, null)) },
            { scope.launch { InventoryReportCopier(names, session, context.getSystemService(ClipboardManager::class.java), loading, progress, status, sections[0], sections[1], sections[2], sections[3], sections[4], copyStatus)() } },
        )
    }
}

@Suppress("UNCHECKED_CAST")
private fun launchExport(scope: CoroutineScope, job: InventoryExportCoroutine) {
    scope.launch(block = job as suspend CoroutineScope.() -> Unit)
}
