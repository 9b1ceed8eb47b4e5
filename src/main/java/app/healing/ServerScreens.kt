/*
 * Draws the router's per-server screens: the server page, its logs, timeline, resource graphs, TOP
 * list and CPU/RAM/disk detail, plus small shared blocks and size helpers. Each screen first shows
 * the state the router already holds, then asks the bridge afresh through produceState or
 * LaunchedEffect keyed on the server name, so opening another server cancels the old request and
 * starts a new one. Navigation and actions leave through the callbacks passed in. Local state such
 * as the picked backup, the open health detail or a running admin action is remembered per server
 * name.
 */
package app.healing

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.launch
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.Canvas
import androidx.compose.ui.input.pointer.pointerInput
import java.time.Instant
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** A server's page: what it is, how it runs, its workloads and its open incidents. */
@OptIn(ExperimentalLayoutApi::class)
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
    openLogs: (Any?) -> Unit = {},
) {
    // The lite answer comes first, the deep one replaces it; both are cached per tier (ServerDetailFetcher).
    val loaded = produceState<ServerState?>(null, server.name) {
        // Both loads run one after the other in a single producer, so the deep load starts only
        // after the lite one returns; a new server name cancels both and starts again.
        DelayedProfileLoader(HealingBridge.baseUrl, null, false, false, false, false, server.name).load(this)
        ProfileLoader(HealingBridge.baseUrl, server.name).load(this)
    }.value
    // Until a load lands, the router's own server state fills the page.
    val shown = loaded ?: server
    // A tapped critical backup is asked of the bridge afresh (loadBackupState) and its details shown.
    val pickedBackup = remember(server.name) { mutableStateOf<String?>(null) }
    // The picked path is a key as well, so every tap starts a new request; with nothing picked,
    // loadBackupState is still called, with false and a null path.
    val backupDetail = produceState(BackupSnapshotState(), server.name, pickedBackup.value) {
        loadBackupState(server.name, pickedBackup.value != null, pickedBackup.value, HealingBridge.baseUrl)
    }.value
    val profile = shown.profile
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val guidance = shown.serverGuidance
    // The items before the services title: header, facts, source, sections, the open section,
    // the tiles, the resources row, the last incident and the guidance.
    val servicesIndex = 6 + (if (section != AdminScreen.OVERVIEW) 1 else 0) + (if (shown.lastIncident != null) 1 else 0) +
        (if (guidance.summary.isNotBlank() || guidance.actionPlan.isNotEmpty()) 1 else 0)
    // A press on the state opens what it is made of (healthDetailContent); back returns to the page.
    val healthOpen = remember(server.name) { mutableStateOf(false) }
    // While the flag is set, the health detail replaces the whole page and the return skips
    // everything below. BackHandler is installed only in this branch, so the system back closes
    // the detail instead of leaving the screen.
    if (healthOpen.value) {
        BackHandler { healthOpen.value = false }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The list content that healthDetailContent returns is run at once inside this
            // LazyColumn, and its close callback resets the same flag that back does.
            healthDetailContent(buildHealthItem(shown), shown, "Состояние", { healthOpen.value = false })()
        }
        return
    }
    ScreenColumn(padding, shown.name, null, listState) {
        item {
            // The whole state row is the tap target that opens the health detail.
            Row(Modifier.fillMaxWidth().clickable { healthOpen.value = true }) {
                InfoRow("СОСТОЯНИЕ", shown.health, healthColor(shown.health))
            }
            InfoRow("АДРЕС", shown.address)
            InfoRow("ОС", shown.distro)
            InfoRow("ГРУППА", shown.group)
            InfoRow("РОЛЬ", profile.role)
            InfoRow("RUNTIME", profile.runtime)
            InfoRow("АПТАЙМ", profile.uptime)
            InfoRow("ЯДРО", profile.kernelVersion)
            // The profile's whole-number percentages are shown as they are, for example "12% / 48%
            // / 90%".
            InfoRow("CPU / RAM / DISK", "${profile.cpuPercent}% / ${profile.ramPercent}% / ${profile.diskPercent}%")
            InfoRow("LOAD", profile.loadAverage)
            // Blank parts are dropped before joining, so a profile that has only a version shows
            // just that; if all three are blank, InfoRow shows its dash.
            InfoRow("АГЕНТ", listOf(profile.agentVersion, profile.agentCollectorProfile, profile.rolloutStatus).filter { it.isNotBlank() }.joinToString(" · "))
            if (profile.rolloutNote.isNotBlank()) PlainText(profile.rolloutNote, StatusTheme.highColor)
        }
        item {
            val source = shown.dataSource
            // A non-blank freshness mode and label take precedence over the data source's mode and
            // transport note. The tag colour follows the transport status, and refresh is passed
            // on to the status bar.
            StatusBarContent(AppItem(shown.freshness.mode.ifBlank { source.dataMode }, shown.freshness.label.ifBlank { source.transportNote }), healthColor(source.transportStatus), true, refresh).content()
            // A null metricsSource becomes "" and drops out along with the other blank parts.
            InfoRow("ИСТОЧНИК", listOf(source.dataMode, source.metricsSource.orEmpty(), source.transportStatus).filter { it.isNotBlank() }.joinToString(" · "))
            if (source.transportNote.isNotBlank()) PlainText(source.transportNote, StatusTheme.highColor)
        }
        item {
            // Only Overview and Policy get buttons here; the actions section is opened from the
            // diagnostics tile.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = { selectSection(AdminScreen.OVERVIEW) }) { Text("Обзор") }
                TextButton(onClick = { selectSection(AdminScreen.POLICY) }) { Text("Политика") }
            }
        }
        // An open ACTIONS or POLICY section adds one item and OVERVIEW adds none, which is why
        // servicesIndex adds 1 only when the section is not OVERVIEW.
        when (section) {
            AdminScreen.ACTIONS -> item { ServerAdminSection(shown) }
            AdminScreen.POLICY -> item { ServerPolicySection(shown, capabilities) }
            AdminScreen.OVERVIEW -> {}
        }
        // The diagnostics tiles: logs of every unit, the services list below, the actions section,
        // the report and the graphs; the footer opens the timeline.
        item {
            // The first callback ignores both arguments and opens the logs with an empty unit. The
            // second scrolls to servicesIndex: on the overview, with a last incident and no
            // guidance, that is 6 + 0 + 1 + 0 = 7, counting ScreenColumn's title row as 0.
            DiagnosticsTabsItem(
                StatusTheme.overlayColor,
                { _: Any?, _: Any? -> openLogs("") },
                { scope.launch { listState.animateScrollToItem(servicesIndex) } },
                { selectSection(AdminScreen.ACTIONS) },
                openReport,
                openGraphs,
                openTimeline,
            ).run { Content() }
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The resource views map NODE to CPU, CONTAINER to RAM and DISK to disks;
                // resourceCard titles its screens with the same mapping.
                TextButton(onClick = { openResource(ActionsHost.NODE) }) { Text("CPU") }
                TextButton(onClick = { openResource(ActionsHost.CONTAINER) }) { Text("RAM") }
                TextButton(onClick = { openResource(ActionsHost.DISK) }) { Text("Диски") }
            }
        }
        // This item exists only when lastIncident is set, which matches the +1 in servicesIndex.
        shown.lastIncident?.let { last ->
            item {
                SectionTitle("ПОСЛЕДНИЙ ИНЦИДЕНТ")
                // Only the exact severity "critical" gets the critical colour; every other
                // severity, "high" and blank included, is coloured as a warning.
                InfoRow(last.problemClass, listOf(last.severity, last.status, last.relativeSeen).filter { it.isNotBlank() }.joinToString(" · "), healthColor(if (last.severity == "critical") "critical" else "warning"))
                PlainText(last.summary)
                if (last.recommendation.isNotBlank()) PlainText(last.recommendation, StatusTheme.lowColor)
            }
        }
        // This is the same test that servicesIndex uses, so the index stays in step with whether
        // this item exists.
        if (guidance.summary.isNotBlank() || guidance.actionPlan.isNotEmpty()) {
            item {
                SectionTitle("РЕКОМЕНДАЦИИ")
                PlainText(guidance.summary)
                if (guidance.risk.isNotBlank()) InfoRow("РИСК", guidance.risk)
                guidance.actionPlan.forEach { PlainText("• $it") }
            }
        }
        // The services card (ProcessCardContent kind 2) draws its own "СЕРВИСЫ" title.
        item { ProcessCard(2, StatusTheme.overlayColor, buildServiceSummaries(shown).map { "${it.badge} ${it.title} · ${it.summary}" }) }
        // A workload opens its unit's logs.
        items(profile.workloads) { workload ->
            val onOpen = remember(openLogs, workload) { TextCallbackAction(0, serviceKey(workload), openLogs) }
            // The callback is remembered per openLogs and workload and built once per pair;
            // serviceKey(workload) is the text it hands to openLogs.
            Row(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
                // Only "running" and "active" are coloured as healthy; any other status, blank
                // included, is coloured as a warning.
                InfoRow(workload.name, workload.status, healthColor(if (workload.status == "running" || workload.status == "active") "ok" else "warning"))
            }
        }
        // The block also shows when the list is empty but the protected count is positive; it then
        // holds only the title and the coverage summary.
        if (profile.criticalBackups.isNotEmpty() || profile.criticalBackupProtectedCount > 0) {
            item {
                // buildCertCoverage is given only the server, with an empty list as its second
                // argument.
                val coverage = buildCertCoverage(shown, emptyList())
                SectionTitle("КРИТИЧНЫЕ БЭКАПЫ · ${coverage.label}")
                PlainText(coverage.summary)
                profile.criticalBackups.forEach { backup ->
                    Box(Modifier.fillMaxWidth().clickable { pickedBackup.value = if (pickedBackup.value == backup.path) null else backup.path }) {
                        // A backup with no latest copy reads "без копии" in the high colour, and
                        // one with a copy shows its path in the low colour.
                        InfoRow(backup.path, backup.latestBackupPath.ifBlank { "без копии" }, if (backup.latestBackupPath.isBlank()) StatusTheme.highColor else StatusTheme.lowColor)
                    }
                    // A tap on the picked path sets the pick back to null, so one tap opens the
                    // detail and the next closes it; a tap on another path moves the detail there.
                    if (pickedBackup.value == backup.path) {
                        // The answer can list several backups; the one shown is matched to the
                        // tapped path.
                        val fresh = backupDetail.backups.firstOrNull { it.path == backup.path }
                        // Until the matching backup arrives, the row says it is loading, unless
                        // the snapshot's mode is "OFFLINE", in which case its label is shown
                        // instead.
                        if (fresh == null) PlainText(if (backupDetail.freshness.mode == "OFFLINE") backupDetail.freshness.label else "Загружаем копию…", StatusTheme.warningColor)
                        else {
                            // Blank parts drop out, but the version count is never blank, so the
                            // line always contains at least "версий N".
                            InfoRow("КОПИЯ", listOf(fresh.backedUpAt, formatBytes(fresh.sizeBytes), "версий ${fresh.versionCount}").filter { it.isNotBlank() }.joinToString(" · "))
                            InfoRow("SHA-256", fresh.latestSha256.ifBlank { "—" })
                            // A blank drift state or "in_sync" is coloured as ok; any other state
                            // is coloured as a warning.
                            InfoRow("СОСТОЯНИЕ", fresh.driftState.ifBlank { "—" }, healthColor(if (fresh.driftState == "in_sync" || fresh.driftState.isBlank()) "ok" else "warning"))
                        }
                    }
                }
            }
        }
        item { SectionTitle("ИНЦИДЕНТЫ") }
        // Keyed by position and identity (ItemLabelMapper kind 1): a server may list one incident twice.
        val incidentRows = shown.incidents.map { IncidentRow(shown, it) }
        val incidentKeyOf = ItemLabelMapper(1)
        // LazyColumn throws on a duplicate key, so ItemLabelMapper(1) builds each key from the
        // index together with the row, and the two copies of one incident get different keys.
        items(incidentRows.size, key = { incidentKeyOf(it, incidentRows[it]) }, contentType = ListIndexLambda(1, incidentRows)) { index ->
            val incident = incidentRows[index].incident
            // The uppercased severity comes first, then the summary, or the problem class when the
            // summary is blank; a tap opens the incident by its id.
            Text(
                "${incident.severity.uppercase()} · ${incident.summary.ifBlank { incident.problemClass }}",
                color = StatusTheme.highColor,
                modifier = Modifier.fillMaxWidth().clickable { openIncident(incident.incidentId) },
            )
        }
    }
}

/** Where a loader puts its result: a produceState scope or any state. */
typealias MutableResultState<T> = MutableState<T>

/** A status line's content: the data mode and its message. */
data class AppItem(val mode: String, val message: String)

/** The data mode as a small coloured tag. */
@Composable
fun StatusIcon(mode: String, color: Color) {
    Text(mode, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
}

/** The server's logs for one unit (blank: every unit), filtered by the typed query. */
@Composable
fun ServerDetailContent(padding: PaddingValues, server: ServerState, unit: String, query: String?, onQuery: (Any?) -> Unit, onClose: () -> Unit = {}) {
    // The keys are the server and the unit, not the query, so typing filters lines already loaded
    // without a new request.
    val logs = produceState<LogSnapshotState?>(null, server.name, unit) {
        loadIncidentState(server.name, true, unit, HealingBridge.baseUrl)
    }.value
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        logsHeader(server, unit, onClose)
        item {
            // The field is controlled: it shows query as passed in, so a keystroke appears only
            // once onQuery's owner stores it and recomposes.
            OutlinedTextField(query.orEmpty(), { onQuery(it) }, Modifier.fillMaxWidth(), label = { Text("Поиск") }, singleLine = true, colors = StatusTheme.textFieldColors())
        }
        // While the first answer is pending, ListItemRenderer's news item is the only row below
        // the search field.
        if (logs == null) item { ListItemRenderer.newsItem.get(this) }
        logs?.let { item { InfoRow(StatusTheme.formatMode(it.freshness.mode), it.freshness.label) } }
        // An empty query keeps every line.
        items(logs?.sections.orEmpty()) { section ->
            val status = server.profile.workloads.firstOrNull { it.unit == section.unit }?.status ?: section.summary
            // A whitespace-only query also keeps every line; otherwise a line stays when it
            // contains the query in any case, so "ERR" matches "error".
            val lines = section.lines.filter { query.isNullOrBlank() || it.contains(query, ignoreCase = true) }
            // The status is the status of the workload whose unit matches the section, or else the
            // section's summary; a blank title falls back to the unit.
            IncidentSectionLambda(3, LogSection(section.title.ifBlank { section.unit }, status, "${section.unit} · ${section.summary}", lines))()
        }
    }
}

/**
 * The server's timeline: the operational summary with the result packet of the last action
 * (ScreenContent), then every entry, newest first.
 */
@Composable
fun SnapshotContent(padding: PaddingValues, server: ServerState, timeline: TimelineSnapshotState, onClose: () -> Unit, onDismiss: () -> Unit, openLogs: (Any?) -> Unit = {}) {
    // The router's timeline shows until the screen's own answer (loadBridgeState) replaces it.
    val fetched = produceState(timeline, server.name) { loadTimelineSnapshot(HealingBridge.baseUrl, server.name, true) }.value
    // An empty answer falls back to the router's timeline, so a load that returns nothing never
    // blanks entries that are already shown.
    val entries = fetched.timeline.ifEmpty { timeline.timeline }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // What was done with the result packet (copied, saved, shared), and the file last asked for.
    val history = remember(server.name) { mutableStateOf<String?>(null) }
    // Both this path and history start over when the server changes, because their remember is
    // keyed on the name.
    val lastExportPath = remember(server.name) { mutableStateOf<String?>(null) }
    // Not keyed on the server; it is filled just before each write below.
    val pending = remember { mutableStateOf<PendingReportExport?>(null) }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        // The packet is built again for the file the user picked, from the outcome shown now.
        pending.value = lastOutcome(entries)?.let { buildOutcomePacket(server, it) }
        // A writer is built for each result and run at once; the uri is null when the user cancels
        // CreateDocument's picker.
        DocumentWriter(pending, history, context, 2).invoke(uri)
    }
    // A tap on an entry saves that entry's packet (ReloadJob) to a file the user picks.
    val entryPacket = remember { mutableStateOf<PendingReportExport?>(null) }
    // Unlike the export writer, this one is remembered once and reads entryPacket, which the entry
    // tap below hands to runReloadJob.
    val entryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain"), remember { DocumentWriter(entryPacket, history, context, 2) })
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The node's history header (NodeSectionHeader kind 4): "ID • ИСТОРИЯ", its host, "Назад".
        item { NodeSectionHeader(server, onClose, 4)(this) }
        item {
            // ScreenContent receives the merged entries together with the router's freshness; its
            // last callback ignores the first argument and opens the logs for the unit.
            ScreenContent(context, server, TimelineSnapshotState(entries, timeline.freshness), history, lastExportPath, scope, exportLauncher, onDismiss) { _, unit -> openLogs(unit) }
            // Each of these two lines is left out when its helper returns null.
            findActionEntry(entries)?.let { PlainText("Последнее действие: ${describeEntry(it, server.incidents)}") }
            lastActionSummary(server, entries)?.let { PlainText("В фокусе: $it", StatusTheme.infoColor) }
        }
        // With no entries, only ListItemRenderer's empty-state item follows the header.
        if (entries.isEmpty()) item { ListItemRenderer.emptyStateItem.get(this) }
        // A tap launches runReloadJob in the screen's scope with a listener that opens the file
        // picker for that entry's packet.
        items(entries) { entry ->
            Box(Modifier.fillMaxWidth().clickable { scope.launch { runReloadJob(server, entry, ReloadListener { entryLauncher.launch(it) }, entryPacket) } }) {
                // Only "critical" and "high" entries are shown in the high colour.
                PlainText(describeEntry(entry, server.incidents), if (entry.severity == "critical" || entry.severity == "high") StatusTheme.highColor else StatusTheme.normalColor)
            }
        }
    }
}

/** CPU, RAM and disk use over the chosen window, drawn from the bridge's observations. */
@Composable
fun renderStats(padding: PaddingValues, server: ServerState, onClose: () -> Unit) {
    // The window in seconds, 3600 (1 h) by default; the buttons below switch it to 21600 (6 h) or
    // 86400 (24 h).
    val period = remember { mutableIntStateOf(3600) }
    val loading = remember { mutableStateOf(false) }
    val history = remember { mutableStateOf<ResourceHistoryState?>(null) }
    // A change of server or window restarts the effect and cancels a fetch still running;
    // fetchDetailJob is given the loading and history states to fill.
    LaunchedEffect(server.name, period.intValue) { fetchDetailJob(loading, history, server, period) }
    // The bridge lists the newest first; the chart runs from the oldest.
    val points = history.value?.points.orEmpty().sortedBy { it.timestampUnix }
    // The sample picked on a chart, the same moment on all three; null while no finger is down.
    val picked = remember { mutableStateOf<Int?>(null) }
    ScreenColumn(padding, "Графики · ${server.name}", onClose) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                listOf("1ч" to 3600, "6ч" to 6 * 3600, "24ч" to 24 * 3600).forEach { (label, seconds) ->
                    TextButton(onClick = { period.intValue = seconds }) {
                        Text(label, color = if (period.intValue == seconds) StatusTheme.lowColor else StatusTheme.warningColor)
                    }
                }
            }
            // During a load the count reads "загрузка…" instead of a number.
            InfoRow("ТОЧЕК", if (loading.value) "загрузка…" else points.size.toString())
        }
        // The empty note appears only after loading ends, so it never flashes while the first
        // request runs.
        if (!loading.value && points.isEmpty()) item { InfoText("Наблюдений за это окно нет.", null) }
        // Each metric is a label, a colour and a getter from a point to its percentage; a chart
        // item is added for each metric only when points exist.
        listOf<Triple<String, Color, (ResourcePoint) -> Int>>(
            Triple("CPU", StatusTheme.infoColor, { it.cpuPct }),
            Triple("RAM", StatusTheme.mediumColor, { it.ramPct }),
            Triple("DISK", StatusTheme.highColor, { it.diskPct }),
        ).forEach { (label, color, value) ->
            if (points.isNotEmpty()) item {
                // The points are sorted oldest first, so last() is the newest sample; min() and
                // max() rely on the non-empty check, because they throw on an empty list.
                val samples = points.map(value)
                InfoRow(label, "сейчас ${samples.last()}% · мин ${samples.min()}% · макс ${samples.max()}%", color)
                // A finger on the chart picks the sample under it (SliderDragLauncher); lifting it
                // goes back to the newest one.
                val pick = remember(samples.size) { SliderDragLauncher({ picked.value = it }, samples.size) }
                // A stored index outside the current samples, left over from a longer window, is
                // ignored; the one picked index serves all three charts, so they mark the same
                // moment.
                val index = picked.value?.takeIf { it in samples.indices }
                // Keyed on the sample count, so the gesture starts again with the new count after
                // the window changes.
                Canvas(Modifier.fillMaxWidth().height(96.dp).pointerInput(samples.size, block = pick)) {
                    // The highlighted sample is the picked one or, when no finger is down, the
                    // newest.
                    LatencyChartPainter(samples, color, index ?: samples.lastIndex, samples.size, samples.size, samples)(this)
                }
                // The picked point's unix seconds become an ISO-8601 instant string, which
                // formatTimestamp then formats for display.
                if (index != null) InfoRow(formatTimestamp(Instant.ofEpochSecond(points[index].timestampUnix).toString()), "${samples[index]}%", color)
            }
        }
    }
}

/** One observation of the resources history: unix time and the three percentages. */
data class ResourcePoint(val timestampUnix: Long, val cpuPct: Int, val ramPct: Int, val diskPct: Int)

/** The y of a percentage in a chart [chartHeight] tall under an 8 px margin. */
fun chartY(value: Int, chartHeight: Float): Float = 8f + chartHeight * (1f - value.coerceIn(0, 100) / 100f)

/** The server's TOP: load average and processes, asked for again every 3 s (PollCounter). */
@Composable
fun renderTopPanel(padding: PaddingValues, server: ServerState, top: TopSnapshotState, onClose: () -> Unit) {
    /**
     * PollCounter produces the tick, and each new tick is a key of the snapshot producer below.
     */
    val tick = produceState(0, server.name, producer = PollCounter(true, HealingBridge.baseUrl)).value
    // A press of "Обновить" skips the 15 s cache.
    val refreshes = remember { mutableStateOf(0) }
    /**
     * The keys are the server, the tick and the press count, so every poll and every press
     * reloads; while the producer holds null, the router's top is shown.
     */
    val snapshot = produceState<TopSnapshotState?>(top, server.name, tick, refreshes.value) {
        loadServerState(this, server.name, true, HealingBridge.baseUrl, server, refreshes)
    }.value ?: top
    // CpuOverview only flips the flag; the list is sorted here.
    val sortByCpu = remember { mutableStateOf(true) }
    /**
     * The CPU or memory text is parsed to a number, so "12.5" sorts above "3"; text that does not
     * parse counts as 0.0 and goes to the end.
     */
    val processes = snapshot.processes.sortedByDescending { (if (sortByCpu.value) it.cpu else it.mem).toDoubleOrNull() ?: 0.0 }
    // The agent's check and repair (ServerActionsCard) run as admin actions: marked started first
    // (startActionCallback), then the bridge's answer, or its error for 3.5 s.
    val scope = rememberCoroutineScope()
    val runningAction = remember(server.name) { mutableStateOf<String?>(null) }
    val running = remember(server.name) { mutableStateOf(false) }
    val actionStatus = remember(server.name) { mutableStateOf<String?>(null) }
    val actionError = remember(server.name) { mutableStateOf<String?>(null) }
    ClearErrorAfterDelay(actionError)
    /**
     * Remembered per server, so the callback always writes into this server's four states.
     */
    val startAction = remember(server.name) { startActionCallback(runningAction, running, actionStatus, actionError) }
    val onProcessAction: (String, String) -> Unit = { target, actionId ->
        if (!running.value) {
            startAction(actionId)
            scope.launch {
                val done = HealingBridge.runAdminAction(target, actionId)
                // On success the status holds the message and output; on failure the status is
                // cleared and the message goes to the error.
                actionStatus.value = if (done.ok) done.messageAndOutput else null
                if (!done.ok) actionError.value = done.message
                running.value = false
                runningAction.value = null
            }
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The TOP header (NodeSectionHeader, any kind past 4): "ID • TOP", its host and the 3 s refresh.
        item { NodeSectionHeader(server, onClose, 5)(this) }
        item {
            // The rows themselves come from serverProcessesContent below.
            CpuOverview(snapshot.freshness.label, emptyList(), server, ProcessSnapshot(snapshot.loadAverage, processes, snapshot.freshness), sortByCpu)
            // Each press bumps refreshes, a key of the snapshot producer, which starts an extra
            // load.
            RefreshButton({ refreshes.value++ }, null)
            // The status is shown in the warning colour while an action runs and in the low colour
            // afterwards.
            actionStatus.value?.let { PlainText(it, if (running.value) StatusTheme.warningColor else StatusTheme.lowColor) }
            actionError.value?.let { PlainText(it, StatusTheme.criticalColor) }
        }
        // The process rows come from serverProcessesContent with onProcessAction wired in, and
        // they run at once inside this list.
        serverProcessesContent(server, processes, onClose, onProcessAction)()
    }
}

/**
 * What a server's state is made of, for healthDetailContent: the state with the bridge's summary,
 * then each open incident with its evidence and recommendation.
 */
fun buildHealthItem(server: ServerState): HealthItem {
    // IncidentStatus.isUnresolved decides which incidents count; the rest appear neither in the
    // sections nor in the count.
    val open = server.incidents.filter { IncidentStatus.isUnresolved(it.status) }
    // A title is the uppercased severity plus the problem class, or the id when the class is
    // blank; the lines are the summary, the evidence and the recommendation. Only the first
    // section of each title is kept, so two CRITICAL · disk_full incidents give one section.
    val sections = open.map { incident ->
        HealthSection(
            listOf(incident.severity.uppercase(), incident.problemClass.ifBlank { incident.incidentId }).filter { it.isNotBlank() }.joinToString(" · "),
            listOf(incident.summary).filter { it.isNotBlank() } + incident.evidence + listOf(incident.recommendation).filter { it.isNotBlank() },
        )
    }.distinctBy { it.title }
    // The bridge's guidance summary takes precedence; only when it is blank does the count appear,
    // so two open incidents read "Открытых инцидентов: 2.".
    val summary = server.serverGuidance.summary.ifBlank { if (open.isEmpty()) "Открытых инцидентов нет." else "Открытых инцидентов: ${open.size}." }
    return HealthItem("Состояние", server.health, summary, sections)
}

/** CPU (NODE), memory (CONTAINER) or disk (DISK) detail of the server, with the hints the code gives. */
@Composable
fun resourceCard(padding: PaddingValues, server: ServerState, detail: ResourceDetailState, ref: ActionsHost, onClose: () -> Unit, openTop: () -> Unit) {
    // "Обновить" asks for the detail again (loadEntryDetail); until then the router's detail is shown.
    val refreshes = remember { mutableStateOf(0) }
    // The producer runs on every key change but loads only after at least one press; before that
    // it stays null and the router's detail is used.
    val fresh = produceState<ResourceDetailState?>(null, server.name, ref, refreshes.value) {
        if (refreshes.value > 0) loadEntryDetail(server.name, ref, HealingBridge.baseUrl, server, this)
    }.value
    // The router may still hold the previously opened server's detail for a moment.
    val shown = fresh ?: detail.takeIf { it.serverName == server.name } ?: buildServerDetail(server, server.name)
    val refresh: () -> Unit = { refreshes.value++ }
    // The entries line's list (GroupSectionContent) and its "Обновить" request, passed on to refresh.
    val expanded = remember(server.name, ref) { mutableStateOf<Any?>(false) }
    val refreshing = remember(server.name, ref) { mutableStateOf<Any?>(false) }
    // When the list sets the flag to true, this effect runs one refresh and sets it back to false,
    // which restarts the effect once more with nothing to do.
    LaunchedEffect(refreshing.value) { if (refreshing.value == true) { refresh(); refreshing.value = false } }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The when lists every ActionsHost with no else, so a new ActionsHost value will not
        // compile until it gets a title here.
        resourceSections(ref, shown, server, when (ref) { ActionsHost.NODE -> "CPU"; ActionsHost.CONTAINER -> "RAM"; ActionsHost.DISK -> "ДИСКИ" }, onClose, expanded, refreshing, refresh)
        // Only the CPU view gets this last item, and tapping it opens TOP.
        if (ref == ActionsHost.NODE) item { Box(Modifier.clickable(onClick = openTop)) { ListItemRenderer.spacerItem.get(this@item) } }
    }
}

/** One log section as IncidentSectionLambda draws it: title, status badge, subtitle and lines. */
data class LogSection(val title: String, val status: String, val subtitle: String, val lines: List<String>)

/** A tile with a big value under its label; [caption] is an optional line under the value. */
@Composable
fun StatCard(label: String, value: String, color: Color, modifier: Modifier, caption: String?) {
    /**
     * The clip comes before the background, so the 5 % white wash follows the 12 dp corners, and
     * the padding then applies inside it.
     */
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.05f)).padding(12.dp)) {
        Text(label, color = StatusTheme.warningColor, style = MaterialTheme.typography.labelSmall)
        Text(value, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        caption?.let { Text(it, color = StatusTheme.warningColor, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
fun MetricTile(label: String, value: String, color: Color, modifier: Modifier, caption: String?) = StatCard(label, value, color, modifier, caption)

@Composable
fun StatusNote(text: String, color: Color?) = PlainText(text, color ?: StatusTheme.warningColor)

@Composable
fun HintText(text: String, color: Color?) = StatusNote(text, color)

@Composable
fun RefreshButton(onRefresh: () -> Unit, label: String?) {
    // A null label shows "Обновить".
    TextButton(onClick = onRefresh) { Text(label ?: "Обновить", color = StatusTheme.lowColor) }
}

@Composable
fun SectionLabel(text: String) = SectionTitle(text)

@Composable
fun SmallLabel(text: String, color: Color) {
    Text(text, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
}

@Composable
fun InfoLine(label: String, value: String, modifier: Modifier) = InfoRow(label, value, modifier)

/** The label and text of an action's result. */
@Composable
fun ResultPanel(title: String, text: String, modifier: Modifier) = AppHelpers.LabeledBlock(title, text, modifier)

/** Shows [content] at once and fades it in [delayMs] per position after the first. */
@Composable
fun StaggeredItem(index: Int, delayMs: Long, content: @Composable () -> Unit) {
    // Index 0 starts shown; every other index waits index × delayMs, so index 3 with 50 ms waits
    // 150 ms.
    var shown by remember { mutableStateOf(index == 0) }
    // A row waits at 0.3 and then fades the remaining 0.7 in (AlphaLayerBlock); the first one has
    // nothing to wait for and takes the full alpha at once (the fallback).
    val fade = remember { Animatable(0f) }
    val base = remember { mutableStateOf(0.3f) }
    val fades = remember { mutableStateOf(index > 0) }
    val full = remember { mutableStateOf(0.7f) }
    // Keyed on Unit, so the wait and the fade run once; a later change of index neither restarts
    // them nor resets shown.
    LaunchedEffect(Unit) {
        delay(index * delayMs)
        shown = true
        // fade rises from 0 to 0.7 over 200 ms.
        fade.animateTo(0.7f, tween(200))
    }
    // AlphaLayerBlock combines these five states into the layer's alpha.
    Box(Modifier.graphicsLayer(AlphaLayerBlock(shown, fade, base, fades, full))) { content() }
}

@Composable
fun AnimatedEntry(index: Int, delayMs: Long, content: @Composable () -> Unit) = StaggeredItem(index, delayMs, content)

@Composable
fun CpuProcessRow(process: ProcessStatState) = InfoRow(process.command, "CPU ${process.cpu}% · PID ${process.pid}", Modifier.fillMaxWidth())

@Composable
fun MemoryProcessRow(process: ProcessStatState) = InfoRow(process.command, "RAM ${process.mem}% · PID ${process.pid}", Modifier.fillMaxWidth())

/** One TOP row (ProcessCardContent kind 0): command and PID, then user, CPU and RAM. */
@Composable
fun ProcessRow(process: ProcessInfo) = ProcessCard(0, StatusTheme.normalColor, process)

/** Label/value chips in one row. */
@Composable
fun StatChips(chips: List<Pair<String, String>>, modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        chips.forEach { (label, value) -> SmallLabel("$label $value", StatusTheme.neutralColor) }
    }
}

@Composable
fun VolumeRow(volume: Volume) = InfoRow(volume.target, "${volume.used} / ${volume.size} (${volume.usePct}) · ${volume.fsType}", Modifier.fillMaxWidth())

@Composable
fun NetworkVolumeRow(volume: Volume) = InfoRow(volume.target, "${volume.source} · ${volume.used} / ${volume.size} (${volume.usePct})", Modifier.fillMaxWidth())

val Accent = StatusTheme.lowColor

/**
 * The colour for a percentage score comes from StatusTheme.colorForScore.
 */
fun levelColor(percent: Int): Color = StatusTheme.colorForScore(percent)

/** A size in KiB as display text; zero is "". */
fun formatKb(kb: Long): String = formatBytes(kb * 1024)

fun formatSize(kb: Long): String = formatKb(kb)

/** A size such as "7.8 GiB", "512M" or "900 KiB" in MiB; 0.0 when it does not parse. */
fun parseSize(text: String): Double {
    // Only the first number in the text counts, with an optional unit letter after it and spaces
    // allowed between them; any letters after the unit, such as "iB", are ignored. "7.8 GiB" gives
    // 7987.2, "900 KiB" about 0.879, and "512M" or a bare "512" gives 512. Text with no number
    // gives 0.0.
    val match = Regex("""([0-9]+(?:[.,][0-9]+)?)\s*([KMGT]?)""", RegexOption.IGNORE_CASE).find(text.trim()) ?: return 0.0
    // A decimal comma is read as a point, so "7,5G" is 7.5 × 1024 = 7680.
    val number = match.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return 0.0
    // The regex ignores case and the unit is uppercased here, so "g" counts the same as "G"; "M"
    // and a missing unit both fall through to MiB as written.
    return when (match.groupValues[2].uppercase()) {
        "K" -> number / 1024
        "G" -> number * 1024
        "T" -> number * 1024 * 1024
        else -> number
    }
}

/** NFS and SMB mounts count as network volumes. */
fun isNetworkVolume(volume: Volume): Boolean = volume.fsType.lowercase().let { it.startsWith("nfs") || it == "cifs" || it == "smbfs" }

/** A mount point as the disk view lists it. */
typealias Volume = DiskMountState

/** A TOP process as CpuOverview lists it. */
typealias ProcessInfo = ProcessStatState

/** The TOP snapshot CpuOverview heads its list with: load, processes and the data mode. */
data class ProcessSnapshot(val load: String, val processes: List<ProcessInfo>, val mode: FreshnessState)

/** The disk total DiskOverview shows first. */
data class StorageReport(val totals: StorageTotals)

data class StorageTotals(val label: String)

/** What a remediation asks the operator for: its hints. */
data class RemediationTask(val hints: List<String>)

/** The profile figures the CPU and disk overviews show. */
data class ServerMetrics(val diskPercent: Int, val diskTotal: Long, val cpuPercent: Int, val loadText: String)

/**
 * Built afresh from the profile on every read; diskTotal is the profile's KiB figure.
 */
val ServerState.metrics: ServerMetrics
    get() = ServerMetrics(profile.diskPercent, profile.diskTotalKb, profile.cpuPercent, profile.loadAverage)
