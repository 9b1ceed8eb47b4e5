/*
 * Builds the admin-facing screens: package updates, fleet log search, admin job lists, the admin
 * panel with its bridge feed, node manager and policies, and a server's own admin actions. Each
 * screen keeps its state in remembered MutableStates and hands them to runners such as
 * UpdatesLoader, fleetGrepJob, runAction and HealingBridge calls. Those runners fill the states
 * from coroutines, and composition redraws from them. Job lists are reloaded by changing their
 * keys: a counter bumped after every run makes produceState fetch again. The admin panel's open
 * flag lives in an activity-scoped ViewModel, so it outlives the list item that set it.
 */
package app.healing

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** GET /api/admin/jobs for the fleet, or for one server; null when the fetch failed. */
@Suppress("UNCHECKED_CAST")
suspend fun fetchAdminJobs(serverName: String?, limit: Int = 20): AdminJobListState? =
    withContext(Dispatchers.IO, FetchAdminJobsAction(limit, null, serverName, null) as suspend CoroutineScope.() -> AdminJobListState?)

/** Package updates: the fleet's patch report (tab 0), a server's preview (1) and its packages to apply (2). */
@Composable
fun UpdatesScreen(padding: PaddingValues, onClose: () -> Unit) {
    // The server list is read from the bridge's latest overview on every composition and is empty
    // when there is no overview yet.
    val servers = HealingBridge.overview?.servers.orEmpty()
    val tab = remember { mutableStateOf(0) }
    val report = remember { mutableStateOf<PatchReportState?>(null) }
    val reportLoading = remember { mutableStateOf(false) }
    // remember has no key here, so the first server is picked once. It stays null if the list was
    // empty at that moment, and later list changes do not replace it.
    val server = remember { mutableStateOf(servers.firstOrNull()) }
    val preview = remember { mutableStateOf<UpdatePreviewModel?>(null) }
    // skipped holds the names the user unchecked, an inverse selection. A fresh preview therefore
    // shows every package checked.
    val skipped = remember { mutableStateOf(emptySet<String>()) }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val output = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, the patch report is requested once when the screen enters composition; later
    // requests come only through the reload after an apply.
    LaunchedEffect(Unit) { report.loadPatchReport(reportLoading) }
    // run does nothing without a selected server. Otherwise it sets busy and the status text
    // before launching UpdatesLoader, which receives every state it may change, the tab included.
    val run = { actionId: String ->
        server.value?.let { target ->
            busy.value = true
            status.value = "Выполняется…"
            // After an apply the report is asked again, so installed packages leave it.
            val reload = { scope.launch { report.loadPatchReport(reportLoading) }; Unit }
            scope.launch { UpdatesLoader(target, actionId, reload, preview, skipped, busy, status, output, tab).run() }
        }
        Unit
    }
    ScreenColumn(padding, "Обновления", onClose) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                listOf("Отчёт", "Сервер", "Пакеты").forEachIndexed { i, label ->
                    TextButton(onClick = { tab.value = i }) {
                        Text(label, color = if (tab.value == i) StatusTheme.lowColor else StatusTheme.warningColor)
                    }
                }
            }
        }
        // Tabs are plain indices: 0 is the report, 1 the server choice, and any other value the
        // packages.
        when (tab.value) {
            0 -> {
                val state = report.value
                // Loading and a missing state both show the waiting text, so a report that never
                // arrives keeps showing it.
                if (reportLoading.value || state == null) item { PlainText("Собираем отчёт по патчам…", StatusTheme.warningColor) }
                else if (state.error != null) item { PlainText("Ошибка: ${state.error}", StatusTheme.criticalColor) }
                else {
                    item {
                        Column {
                            InfoRow("НОД", state.totalNodes.toString())
                            InfoRow("С ОБНОВЛЕНИЯМИ", state.nodesWithUpdates.toString())
                            InfoRow("ПАКЕТОВ", state.totalPackages.toString())
                            InfoRow("БЕЗОПАСНОСТЬ", state.securityCount.toString(), StatusTheme.highColor)
                        }
                    }
                    state.nodes.forEach { node -> item { PatchNodeCard(node) } }
                }
            }
            1 -> {
                item {
                    Column {
                        SectionTitle("СЕРВЕР")
                        servers.forEach { s ->
                            TextButton(onClick = { server.value = s }) {
                                // The highlight compares names rather than objects, so a server
                                // replaced by a newer overview with the same name still shows as
                                // chosen.
                                Text(s.name, color = if (server.value?.name == s.name) StatusTheme.lowColor else StatusTheme.warningColor)
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both previews are disabled while a run is busy or no server is
                            // chosen, so only one UpdatesLoader runs from this screen at a time.
                            Button(onClick = { run("updates_full_preview") }, enabled = !busy.value && server.value != null) { Text("Все обновления") }
                            Button(onClick = { run("updates_security_preview") }, enabled = !busy.value && server.value != null) { Text("Безопасность") }
                        }
                    }
                }
            }
            else -> {
                val model = preview.value
                if (model == null) item { PlainText("Сначала запросите обновления сервера.", StatusTheme.warningColor) }
                else {
                    item {
                        Column {
                            SectionTitle(model.title)
                            PlainText("${model.count} · ${model.size}", StatusTheme.warningColor)
                        }
                    }
                    // Row clicks go through toggle to change skipped. The Checkbox has
                    // onCheckedChange = null, so the whole row is the only tap target.
                    val toggle = StateSetter(skipped, 25)
                    model.packages.forEach { pkg ->
                        item {
                            Row(Modifier.fillMaxWidth().clickable { toggle(pkg.name) }, verticalAlignment = Alignment.CenterVertically) {
                                // Checked means the package will be installed, that is, its name
                                // is not in skipped.
                                Checkbox(checked = pkg.name !in skipped.value, onCheckedChange = null)
                                Column {
                                    Text(pkg.name, color = StatusTheme.normalColor)
                                    Text(pkg.line, color = StatusTheme.warningColor, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                    item {
                        // Apply is enabled only while at least one package of this preview is
                        // still checked. Unchecking all of them disables it.
                        Button(onClick = { run("updates_full_apply") }, enabled = !busy.value && model.packages.any { it.name !in skipped.value }) {
                            Text("Установить выбранные")
                        }
                    }
                }
            }
        }
        // Status and output are drawn under whichever tab is open, so the result of a preview
        // stays visible on the packages tab.
        if (status.value.isNotBlank()) item { PlainText(status.value, StatusTheme.highColor) }
        output.value?.takeIf { it.isNotBlank() }?.let { text -> item { JobOutput(text) } }
    }
}

/**
 * Shows one node of the patch report: its server and group, its distro and package manager, any
 * error, then one line per package, with security updates highlighted.
 */
@Composable
private fun PatchNodeCard(node: PatchNodeResult) {
    Column {
        SectionTitle("${node.serverName} · ${node.group}")
        PlainText("${node.distro} · ${node.pkgManager}", StatusTheme.warningColor)
        node.error?.let { PlainText("Ошибка: $it", StatusTheme.criticalColor) }
        node.packages.forEach { p ->
            PlainText("${p.name}: ${p.currentVer} → ${p.availableVer}" + if (p.security) " · безопасность" else "",
                if (p.security) StatusTheme.highColor else StatusTheme.normalColor)
        }
        // "Обновлений нет" appears only with no error and no packages, so a node whose check
        // failed never reads as up to date.
        if (node.error == null && node.packages.isEmpty()) PlainText("Обновлений нет", StatusTheme.lowColor)
    }
}

/**
 * Example: "started\nNET|dns|ok\ndone" prints "started\ndone" in monospace. ShowNetSections still
 * receives the whole text, not only the NET lines.
 */
@Composable
private fun JobOutput(text: String) {
    // Network diagnostics (NET| lines) are drawn as cards by ShowNetSections; any other lines stay text.
    val plain = text.lines().filterNot { it.trim().startsWith("NET|") }.joinToString("\n").trim()
    // Text made only of NET lines leaves plain empty, so no monospace block is drawn.
    if (plain.isNotEmpty()) Text(plain, color = StatusTheme.normalColor, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
    ShowNetSections(text)
}

/** Search across the fleet's logs: the pattern and window typed, the matches grouped by node. */
@Composable
fun LogSearchContent(padding: PaddingValues, onClose: () -> Unit) {
    val pattern = remember { mutableStateOf("") }
    // The window starts at "1h", one of the three choices offered below.
    val since = remember { mutableStateOf("1h") }
    val result = remember { mutableStateOf<GrepState?>(null) }
    val loading = remember { mutableStateOf(false) }
    // The failed search's error; a new pattern typed clears it (QueryResetCallback).
    val searchError = remember { mutableStateOf("") }
    // Each new result copies its error into searchError, or an empty string when there is none.
    // Typing can then clear that copy without touching the result.
    LaunchedEffect(result.value) { searchError.value = result.value?.error.orEmpty() }
    val scope = rememberCoroutineScope()
    ScreenColumn(padding, "Поиск по логам", onClose) {
        item {
            // remember without a key keeps a single callback instance for the screen's lifetime.
            OutlinedTextField(pattern.value, remember { QueryResetCallback(pattern, searchError, 0) }, Modifier.fillMaxWidth(),
                label = { Text("Шаблон") }, singleLine = true, colors = StatusTheme.textFieldColors())
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                listOf("1h", "24h", "7d").forEach { window ->
                    TextButton(onClick = { since.value = window }) {
                        Text(window, color = if (since.value == window) StatusTheme.lowColor else StatusTheme.warningColor)
                    }
                }
                // The bridge needs a pattern: a blank one is not sent.
                Button(onClick = {
                    loading.value = true
                    scope.launch { fleetGrepJob(pattern, since, result, loading) }
                }, enabled = !loading.value && pattern.value.isNotBlank()) { Text("Искать") }
            }
        }
        // Loading is checked first, so the previous result is hidden while a new search runs.
        val state = result.value
        if (loading.value) item { PlainText("Ищем…", StatusTheme.warningColor) }
        else if (state?.error != null) { if (searchError.value.isNotBlank()) item { PlainText("Ошибка: ${searchError.value}", StatusTheme.criticalColor) } }
        else if (state != null) {
            item { PlainText("«${state.query}» за ${state.since}: совпадений ${state.totalHits}", StatusTheme.highColor) }
            // Null node entries in the result are skipped.
            state.nodes.filterNotNull().forEach { node ->
                item {
                    Column {
                        SectionTitle("${node.serverName} · ${node.group}")
                        node.error?.let { PlainText("Ошибка: $it", StatusTheme.criticalColor) }
                        if (node.error == null && node.matches.isEmpty()) PlainText("Нет совпадений", StatusTheme.warningColor)
                        // Each match is drawn through JobOutput as "[source] line".
                        node.matches.forEach { m -> JobOutput("[${m.source}] ${m.line}") }
                        // A truncated node adds a note that not all matching lines are shown.
                        if (node.truncated) PlainText("… показаны не все строки", StatusTheme.warningColor)
                    }
                }
            }
        }
    }
}

/** Admin jobs, newest first, with their status, verification and resolution; [refresh] asks again. */
@Composable
fun AdminJobsList(serverName: String?, refresh: Int) {
    // loaded is keyed like the fetch, so it returns to false for every new request. A null list
    // then reads "loading" before the fetch ends and "not loaded" after it returns null.
    val loaded = remember(serverName, refresh) { mutableStateOf(false) }
    // produceState restarts whenever the server or refresh changes. Callers pass a counter as
    // refresh, so bumping it forces a new fetch.
    val jobs = produceState<AdminJobListState?>(null, serverName, refresh) { value = fetchAdminJobs(serverName); loaded.value = true }.value
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The header shows the filtered count against the total only once a list has arrived.
        SectionTitle(if (jobs == null) "ЗАДАЧИ" else "ЗАДАЧИ (${jobs.filtered} из ${jobs.total})")
        if (jobs == null) PlainText(if (loaded.value) "Задачи не загружены." else "Загружаем задачи…", StatusTheme.warningColor)
        else if (jobs.jobs.isEmpty()) PlainText("Задач нет.", StatusTheme.warningColor)
        else jobs.jobs.filterIsInstance<AdminJobItem>().forEach { job ->
            Column {
                Text("${job.title} · ${job.serverName}", color = StatusTheme.normalColor)
                // "failed" maps to critical, "completed" to ok, and any other status, such as a
                // queued or running job, to warning.
                Text(job.status.uppercase(), color = healthColor(if (job.status == "failed") "critical" else if (job.status == "completed") "ok" else "warning"),
                    style = MaterialTheme.typography.labelMedium)
                // Blank halves are dropped before joining: ("passed", "") gives "passed", and two
                // blanks give an empty value.
                InfoRow("ПРОВЕРКА", listOf(job.verifyStatus, job.verifySummary).filter { it.isNotBlank() }.joinToString(": "))
                InfoRow("ИТОГ", listOf(job.resolutionStatus, job.resolutionSummary).filter { it.isNotBlank() }.joinToString(": "))
            }
        }
    }
}

/** The admin part of the fleet dashboard (admin tokens only): the admin screen's entry and the fleet's admin jobs. */
@Composable
fun FleetAdminSection(overview: OverviewState) {
    // The flag comes from the activity's ViewModel, so setting it here still opens the screen
    // after this list item leaves composition.
    val open = adminPanelState()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle("АДМИНИСТРИРОВАНИЕ")
        TextButton(onClick = { open.value = true }) { Text("Админ-панель", color = StatusTheme.lowColor) }
        // The server count serves as the refresh key, so the fleet job list is fetched again when
        // the count changes, for example from 3 to 4, but not when servers change with the same
        // count.
        AdminJobsList(null, overview.servers.size)
    }
}

/** Whether the admin screen is open, for the activity's lifetime. */
class AdminPanelModel : ViewModel() {
    /**
     * A Compose state held by the ViewModel, so every composable that reads it recomposes when it
     * changes.
     */
    val open = mutableStateOf(false)
}

/**
 * The admin screen's open flag, kept by the activity: the router (MainContent) shows the screen
 * while it is set, and the dashboard's entry sets it from a list item that may come and go.
 */
@Composable
fun adminPanelState(): MutableState<Boolean> {
    // The Compose context must be a ComponentActivity; any other context fails this cast.
    val activity = LocalContext.current as ComponentActivity
    // ViewModelProvider scoped to the activity returns the same model to every caller, so all of
    // them share one flag.
    return remember(activity) { ViewModelProvider(activity)[AdminPanelModel::class.java].open }
}

/**
 * Holds a single intro item lambda, created once as an object property and reused on every
 * composition.
 */
object AdminScreenSingletons {
    val introItem: @Composable LazyItemScope.() -> Unit = {
        PlainText("Мост и его задачи, ноды флота и их политика. Поиск сужает ленту задач и политику.", StatusTheme.warningColor)
    }
}

/** The admin screen's search (kind 0) and its section: an AdminScreen ordinal in [section]. */
class AdminSearchHeader(private val kind: Int, private val search: MutableState<String?>, private val section: MutableIntState) : ComposableItem {
    /**
     * A blank entry is stored as null, and the field shows null as "". Typing a lone space
     * therefore leaves the field empty, so a search cannot start with whitespace.
     */
    @Composable
    override fun get(item: LazyItemScope) {
        Column {
            OutlinedTextField(search.value.orEmpty(), { search.value = it.ifBlank { null } }, Modifier.fillMaxWidth(),
                label = { Text("Поиск") }, singleLine = true, colors = StatusTheme.textFieldColors())
            Row {
                // Button i writes i, in the same order as the AdminScreen entries: OVERVIEW 0,
                // ACTIONS 1, POLICY 2.
                listOf("Обзор", "Действия", "Политика").forEachIndexed { i, label ->
                    TextButton(onClick = { section.intValue = i }) {
                        Text(label, color = if (section.intValue == i) StatusTheme.lowColor else StatusTheme.warningColor)
                    }
                }
            }
        }
    }
}

/**
 * The bridge feed: the bridge's status, then its admin jobs matching [search]; a tap on a job
 * shows its output ([shownJobId] is the job shown). [onOpen] refreshes the status.
 */
@Composable
fun BridgeStatusContent(
    title: String,
    expanded: Boolean,
    onRefresh: () -> Unit,
    baseUrl: String,
    bridge: BridgeStatusState,
    search: String,
    onSelect: (String) -> Unit,
    shownJobId: String,
    onChange: (String) -> Unit,
    caption: String,
    onToggle: (Boolean) -> Unit,
    onRetry: () -> Unit,
    context: Context,
    onOpen: suspend (String) -> Unit,
    onClose: () -> Unit,
) {
    // The status refresh runs each time the feed turns expanded, including on first composition
    // when it starts expanded.
    LaunchedEffect(expanded) { if (expanded) onOpen(baseUrl) }
    // The 50 newest fleet jobs are fetched again whenever the bridge status object or expanded
    // changes. While the feed is collapsed the producer fetches nothing.
    val jobs = produceState<AdminJobListState?>(null, bridge, expanded) { if (expanded) value = fetchAdminJobs(null, 50) }.value
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = StatusTheme.normalColor)
            TextButton(onClick = { onToggle(!expanded) }) { Text(if (expanded) "Свернуть" else "Развернуть", color = StatusTheme.lowColor) }
            TextButton(onClick = onRefresh) { Text("Обновить", color = StatusTheme.lowColor) }
        }
        // A collapsed feed shows only the header row.
        if (!expanded) return@Column
        InfoRow("МОСТ", bridge.status, healthColor(if (bridge.status == "ok") "ok" else "warning"))
        InfoRow("ВЕРСИЯ", bridge.version)
        InfoRow("РАБОТАЕТ", bridge.uptime)
        InfoRow("НОД / КЭШ", "${bridge.targetsCount} / ${bridge.cacheEntries}")
        InfoRow("АДРЕС", baseUrl)
        // A null list, whether not loaded yet or failed, offers a retry instead of the jobs.
        if (jobs == null) TextButton(onClick = onRetry) { Text("Лента не загружена — повторить", color = StatusTheme.highColor) }
        // The trimmed search is matched, ignoring case, against title, server and status joined by
        // spaces. For example, "srv1 failed" matches title "Restart", server "srv1" and status
        // "failed", because the joined text is "Restart srv1 failed".
        jobs?.jobs?.filterIsInstance<AdminJobItem>()
            ?.filter { search.isBlank() || "${it.title} ${it.serverName} ${it.status}".contains(search.trim(), ignoreCase = true) }
            ?.forEach { job ->
                Column(Modifier.fillMaxWidth().clickable { if (shownJobId == job.jobId) onChange("") else onSelect(job.jobId) }) {
                    Text("${job.createdAt} · ${job.title} · ${job.serverName}", color = StatusTheme.normalColor, style = MaterialTheme.typography.bodySmall)
                    Text(job.status.uppercase() + job.message.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                        color = if (job.status == "failed") StatusTheme.criticalColor else StatusTheme.warningColor, style = MaterialTheme.typography.labelSmall)
                }
                // The rows below toggle this: tapping the shown job again calls onChange("") to
                // hide it, and tapping another job calls onSelect with its id.
                if (shownJobId == job.jobId) {
                    // The job's output is shown, or its error when the output is blank.
                    JobOutput(job.output.ifBlank { job.error })
                    // The clip carries the job's output, labelled with its id.
                    TextButton(onClick = {
                        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(job.jobId, job.output))
                    }) { Text("Копировать вывод", color = StatusTheme.lowColor) }
                }
            }
        PlainText(caption, StatusTheme.warningColor)
        TextButton(onClick = onClose) { Text("Закрыть панель", color = StatusTheme.lowColor) }
    }
}

/** The admin screen: intro, search and sections, the bridge feed (overview), the node manager (actions), the policies (policy). */
@Composable
fun AdminPanel(padding: PaddingValues, overview: OverviewState, onClose: () -> Unit) {
    // The system back gesture closes the panel, the same as the close action.
    BackHandler(onBack = onClose)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val search = remember { mutableStateOf<String?>(null) }
    val section = remember { mutableIntStateOf(0) }
    // The bridge status is seeded from the overview once; afterwards only refreshBridge replaces
    // it.
    val bridge = remember { mutableStateOf(overview.bridgeStatus) }
    val shownJob = remember { mutableStateOf("") }
    // The bridge feed starts expanded.
    val feedOpen = remember { mutableStateOf(true) }
    val nodes = remember { mutableStateOf(overview) }
    // A newer overview (the 15 s poll, a refresh) replaces the node list shown here.
    @Suppress("UNCHECKED_CAST")
    LaunchedEffect(overview, SetStateValueAction(overview, nodes, null) as suspend CoroutineScope.() -> Unit)
    val manageOpen = remember { mutableStateOf(false) }
    // Entering the Actions section opens the node manager, and any other section closes it, each
    // time the section changes.
    LaunchedEffect(section.intValue) { manageOpen.value = section.intValue == AdminScreen.ACTIONS.ordinal }
    val renameOpen = remember { mutableStateOf(false) }
    val listOpen = remember { mutableStateOf(false) }
    val renaming = remember { mutableStateOf(false) }
    val addOpen = remember { mutableStateOf(false) }
    // The node manager's texts: see NodeManagerContent for what each one holds.
    val sourceGroup = remember { mutableStateOf("") }
    val newGroup = remember { mutableStateOf("") }
    val progress = remember { mutableStateOf("") }
    val summary = remember { mutableStateOf("") }
    val nodeQuery = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf("") }
    val moving = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf("") }
    val confirming = remember { mutableStateOf("") }
    val nodeName = remember { mutableStateOf("") }
    val command = remember { mutableStateOf("") }
    val group = remember { mutableStateOf("") }
    val requesting = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Group names are trimmed, blanks dropped, then deduplicated and sorted: [" web", "web", "",
    // "db"] gives ["db", "web"].
    val groups = nodes.value.servers.map { it.group.trim() }.filter { it.isNotBlank() }.distinct().sorted()
    // The node query matches name, address, distro and group, ignoring case. Matches are ordered
    // by group, then name.
    val shown = nodes.value.servers
        .filter { nodeQuery.value.isBlank() || "${it.name} ${it.address} ${it.distro} ${it.group}".contains(nodeQuery.value.trim(), ignoreCase = true) }
        .sortedWith(compareBy({ it.group }, { it.name }))
    // Only the bridge status of the fetched overview is kept. A null fetch leaves the shown status
    // unchanged.
    val refreshBridge: suspend (String) -> Unit = { url -> HealingBridge.fetchOverview(url)?.let { bridge.value = it.bridgeStatus } }
    // The feed counts as expanded only while the Overview section is open and the user has not
    // collapsed it.
    val overviewSection = section.intValue == AdminScreen.OVERVIEW.ordinal
    ScreenColumn(padding, "Админ-панель", onClose) {
        // Every argument is positional, so their order has to match AdminScreenContent's
        // parameters. The returned lambda is invoked on this list's scope to add its items.
        AdminScreenContent(
            search, section, "Лента моста", overviewSection && feedOpen.value, { scope.launch { refreshBridge(HealingBridge.activeBaseUrl) } },
            HealingBridge.activeBaseUrl, bridge.value, search.value.orEmpty(), { shownJob.value = it }, shownJob.value,
            { shownJob.value = it }, "Последние задачи моста, новые сверху.", { feedOpen.value = it },
            { scope.launch { refreshBridge(HealingBridge.activeBaseUrl) } }, context, refreshBridge, onClose,
            nodes, manageOpen, renameOpen, groups, scope, { scope.launch { refreshBridge(HealingBridge.activeBaseUrl) } },
            sourceGroup, newGroup, renaming, message, progress, summary, listOpen, shown, nodeQuery,
            selected, moving, deleting, confirming, addOpen, nodeName, command, group, requesting,
            context.getSystemService(ClipboardManager::class.java)!!,
        ).invoke(this)
        // The policy section lists only servers whose name contains the trimmed search, ignoring
        // case. A null or blank search lists them all.
        if (section.intValue == AdminScreen.POLICY.ordinal) {
            nodes.value.servers.filter { search.value.isNullOrBlank() || it.name.contains(search.value!!.trim(), ignoreCase = true) }.forEach { server ->
                item {
                    Column {
                        SectionTitle(server.name)
                        InfoRow("РЕЖИМ", server.automation.globalMode)
                        InfoRow("КРИТИЧНОЕ", if (server.automation.requireConfirmationForCritical) "с подтверждением" else "без подтверждения")
                        // Each automation category is shown with its mode's toString.
                        server.automation.categories.forEach { (category, mode) -> InfoRow(category, mode.toString()) }
                    }
                }
            }
        }
    }
}


/** The admin actions of one server (its page's "Действия" section): run one, see its job and output. */
@Composable
fun ServerAdminSection(server: ServerState) {
    // Non-admins get only this notice and none of the state or actions below.
    if (!HealingBridge.actorIsAdmin) {
        PlainText("Действия доступны только администратору.", StatusTheme.warningColor)
        return
    }
    val scope = rememberCoroutineScope()
    val running = remember { mutableStateOf(false) }
    val confirming = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<AdminActionResult?>(null) }
    // jobsTick is bumped after every run, here and from the agent and updates panel. That
    // refetches the job list and the certificate job.
    val jobsTick = remember { mutableIntStateOf(0) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle("ДЕЙСТВИЯ")
        if (server.adminActions.isEmpty()) PlainText("Действий нет.", StatusTheme.warningColor)
        server.adminActions.forEach { action ->
            val confirm = action.requiresConfirmation && confirming.value != action.id
            // Every action is disabled while one runs.
            TextButton(enabled = !running.value, onClick = {
                if (confirm) confirming.value = action.id
                else runAction(scope, server, action, confirming, running, result) { jobsTick.intValue++ }
            }) {
                Text((if (confirming.value == action.id) "Подтвердить: " else "") + action.title, color = StatusTheme.lowColor)
            }
            PlainText("${action.risk} · ${action.description}", StatusTheme.warningColor)
        }
        if (running.value) PlainText("Выполняется…", StatusTheme.warningColor)
        // The last result stays shown until the next run replaces it.
        result.value?.let { r ->
            PlainText(r.message, if (r.ok) StatusTheme.lowColor else StatusTheme.criticalColor)
            if (r.output.isNotBlank()) JobOutput(r.output)
        }
        // A certificate incident shows the latest certificate job of the server.
        server.incidents.firstOrNull { isCertificateIssue(it) }?.let { incident ->
            val certJob = produceState<AdminJobItem?>(null, incident, jobsTick.intValue) { CertActionFinder(incident, server)(this) }.value
            // The certificate job is looked up again whenever the incident or jobsTick changes;
            // with none found the row says no checks were run.
            InfoRow("СЕРТИФИКАТ", certJob?.let { "${it.title}: ${it.status}" } ?: "проверок не было")
        }
        // The agent and updates panel bumps the same counter, so its runs also refresh the job
        // list below.
        AgentAndUpdatesPanel(server) { jobsTick.intValue++ }
        // A job still running when its wait ran out: the job list is asked again every 35 s (20 s
        // while the server has an open incident) as long as that result is shown (WatchdogLoop).
        val pendingJob = result.value?.takeIf { it.jobStatus.isNotBlank() && it.jobStatus != "completed" && it.jobStatus != "failed" }?.title
        // The effect restarts when the pending job, the running flag or the confirmation mark
        // changes. It also receives whether a confirmation is open and the id of the server's
        // first incident.
        LaunchedEffect(pendingJob, running.value, confirming.value) {
            runWatchdogLoop(pendingJob, null, running.value, confirming.value != null, server.incidents.firstOrNull()?.incidentId, jobsTick)
        }
        // Keyed on jobsTick, so this list refetches after every run started on this page.
        AdminJobsList(server.name, jobsTick.intValue)
    }
}

/**
 * The agent's check and repair and the server's package updates, in the tabs of ActionPanel. On the
 * agent tab "Предпросмотр" checks the agent and "Запустить" repairs it; on the updates tab the
 * preview (UpdatesLoader) turns the panel to its packages (actionSent 2), all selected, and the
 * selected ones are installed. [onDone] follows every run, so the job list asks again.
 */
@Composable
fun AgentAndUpdatesPanel(server: ServerState, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The two tabs are built once. Being data classes, they compare by id and title.
    val tabs = remember { listOf(ActionTab("agent", "Агент"), ActionTab("updates", "Обновления")) }
    // Every state below is keyed on the server name, so opening another server starts from clean
    // tab, preview, selection and output.
    val tab = remember(server.name) { mutableStateOf(tabs[0]) }
    // actionSent starts at 1; a preview moves it to 2 to show the packages, and switching tabs
    // sets it back to 1.
    val actionSent = remember(server.name) { mutableIntStateOf(1) }
    val preview = remember(server.name) { mutableStateOf<UpdatePreviewModel?>(null) }
    val selected = remember(server.name) { mutableStateOf(emptySet<String>()) }
    val busy = remember(server.name) { mutableStateOf(false) }
    val error = remember(server.name) { mutableStateOf<String?>(null) }
    val output = remember(server.name) { mutableStateOf<String?>(null) }
    val status = remember(server.name) { mutableStateOf("") }
    // UpdatesLoader leaves out ignored packages only when it applies; a preview sends none.
    val ignored = remember(server.name) { mutableStateOf(emptySet<String>()) }
    // A new preview starts with every package selected.
    LaunchedEffect(preview.value) { selected.value = preview.value?.packages?.map { it.name }?.toSet().orEmpty() }
    // The plan is re-derived whenever the selection changes and always names "updates_full_apply".
    // It is typed Any? because installSelectedUpdates reads a State<Any?> and casts it back.
    val plan = remember(server.name) { derivedStateOf<Any?> { AdminActionSubmission(server.name, "updates_full_apply", selected.value.toList()) } }
    // Install ends when busy drops: the job list asks again.
    LaunchedEffect(busy.value) { if (!busy.value && output.value != null) onDone() }
    // previewOnly matters only on the agent tab; the updates tab always runs the preview. Error
    // and output are cleared before every run.
    val onRun: (Boolean) -> Unit = { previewOnly ->
        busy.value = true
        error.value = null
        output.value = null
        if (tab.value.id == "updates") {
            // Clearing the status first keeps a previous run's text from showing while the new
            // preview runs.
            status.value = ""
            // No report needs reloading here, so reload is a no-op. actionSent takes the place
            // that UpdatesScreen fills with its tab state.
            scope.launch { UpdatesLoader(server, "updates_full_preview", {}, preview, ignored, busy, status, output, actionSent).run() }
        } else {
            // "Предпросмотр" runs the check and "Запустить" the repair.
            val actionId = if (previewOnly) "agent_check" else "agent_repair"
            scope.launch {
                val done = HealingBridge.runAdminAction(server.name, actionId)
                // Same outcome handling as an install: output or message on success, only the
                // error on failure; busy drops either way.
                if (done.ok) output.value = done.output.ifBlank { done.message } else error.value = done.message
                busy.value = false
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            tabs.forEach { t ->
                TextButton(onClick = { tab.value = t; actionSent.intValue = 1; error.value = null; output.value = null }) {
                    Text(t.title, color = if (tab.value == t) StatusTheme.lowColor else StatusTheme.warningColor)
                }
            }
        }
        // The loader's status text is shown only on the updates tab.
        if (status.value.isNotBlank() && tab.value.id == "updates") PlainText(status.value, StatusTheme.highColor)
        // ActionPanel receives the same states this panel reads, so changes it makes are seen
        // here.
        ActionPanel(selected, plan, busy, error, output, onRun, tab, actionSent, preview)
    }
}

/**
 * Clears the confirmation mark first, so the next run of a confirmed action must be confirmed
 * again. The result replaces the previous one, then running drops and onDone bumps the job
 * counter.
 */
private fun runAction(
    scope: CoroutineScope,
    server: ServerState,
    action: AdminActionState,
    confirming: MutableState<String?>,
    running: MutableState<Boolean>,
    result: MutableState<AdminActionResult?>,
    onDone: () -> Unit,
) {
    confirming.value = null
    running.value = true
    scope.launch {
        result.value = HealingBridge.runAdminAction(server.name, action.id)
        running.value = false
        onDone()
    }
}
