package app.healing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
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
fun showUpdatesScreen(padding: PaddingValues, onClose: () -> Unit) {
    val servers = HealingBridge.overview?.servers.orEmpty()
    val tab = remember { mutableStateOf(0) }
    val report = remember { mutableStateOf<PatchReportState?>(null) }
    val reportLoading = remember { mutableStateOf(false) }
    val server = remember { mutableStateOf(servers.firstOrNull()) }
    val preview = remember { mutableStateOf<UpdatePreviewModel?>(null) }
    val skipped = remember { mutableStateOf(emptySet<String>()) }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val output = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { report.loadingFetchJob(reportLoading) }
    val run = { actionId: String ->
        server.value?.let { target ->
            busy.value = true
            status.value = "Выполняется…"
            // After an apply the report is asked again, so installed packages leave it.
            val reload = { scope.launch { report.loadingFetchJob(reportLoading) }; Unit }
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
        when (tab.value) {
            0 -> {
                val state = report.value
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
                                Text(s.name, color = if (server.value?.name == s.name) StatusTheme.lowColor else StatusTheme.warningColor)
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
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
                    val toggle = StateSetter(skipped, 25)
                    model.packages.forEach { pkg ->
                        item {
                            Row(Modifier.fillMaxWidth().clickable { toggle(pkg.name) }, verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(checked = pkg.name !in skipped.value, onCheckedChange = null)
                                Column {
                                    Text(pkg.name, color = StatusTheme.normalColor)
                                    Text(pkg.line, color = StatusTheme.warningColor, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                    item {
                        Button(onClick = { run("updates_full_apply") }, enabled = !busy.value && model.packages.any { it.name !in skipped.value }) {
                            Text("Установить выбранные")
                        }
                    }
                }
            }
        }
        if (status.value.isNotBlank()) item { PlainText(status.value, StatusTheme.highColor) }
        output.value?.takeIf { it.isNotBlank() }?.let { text -> item { JobOutput(text) } }
    }
}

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
        if (node.error == null && node.packages.isEmpty()) PlainText("Обновлений нет", StatusTheme.lowColor)
    }
}

@Composable
private fun JobOutput(text: String) {
    Text(text, color = StatusTheme.normalColor, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
}

/** Search across the fleet's logs: the pattern and window typed, the matches grouped by node. */
@Composable
fun LogSearchContent(padding: PaddingValues, onClose: () -> Unit) {
    val pattern = remember { mutableStateOf("") }
    val since = remember { mutableStateOf("1h") }
    val result = remember { mutableStateOf<GrepState?>(null) }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    ScreenColumn(padding, "Поиск по логам", onClose) {
        item {
            OutlinedTextField(pattern.value, remember { StateSetter(pattern, 0) }, Modifier.fillMaxWidth(),
                label = { Text("Шаблон") }, singleLine = true, colors = StatusTheme.cardColors())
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
                    scope.launch { connectionCheckJob(pattern, since, result, loading) }
                }, enabled = !loading.value && pattern.value.isNotBlank()) { Text("Искать") }
            }
        }
        val state = result.value
        if (loading.value) item { PlainText("Ищем…", StatusTheme.warningColor) }
        else if (state?.error != null) item { PlainText("Ошибка: ${state.error}", StatusTheme.criticalColor) }
        else if (state != null) {
            item { PlainText("«${state.query}» за ${state.since}: совпадений ${state.totalHits}", StatusTheme.highColor) }
            state.nodes.filterNotNull().forEach { node ->
                item {
                    Column {
                        SectionTitle("${node.serverName} · ${node.group}")
                        node.error?.let { PlainText("Ошибка: $it", StatusTheme.criticalColor) }
                        if (node.error == null && node.matches.isEmpty()) PlainText("Нет совпадений", StatusTheme.warningColor)
                        node.matches.forEach { m -> JobOutput("[${m.source}] ${m.line}") }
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
    val jobs = produceState<AdminJobListState?>(null, serverName, refresh) { value = fetchAdminJobs(serverName) }.value
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle(if (jobs == null) "ЗАДАЧИ" else "ЗАДАЧИ (${jobs.filtered} из ${jobs.total})")
        if (jobs == null) PlainText("Задачи не загружены.", StatusTheme.warningColor)
        else if (jobs.jobs.isEmpty()) PlainText("Задач нет.", StatusTheme.warningColor)
        else jobs.jobs.filterIsInstance<AdminJobItem>().forEach { job ->
            Column {
                Text("${job.title} · ${job.serverName}", color = StatusTheme.normalColor)
                Text(job.status.uppercase(), color = healthColor(if (job.status == "failed") "critical" else if (job.status == "completed") "ok" else "warning"),
                    style = MaterialTheme.typography.labelMedium)
                InfoRow("ПРОВЕРКА", listOf(job.verifyStatus, job.verifySummary).filter { it.isNotBlank() }.joinToString(": "))
                InfoRow("ИТОГ", listOf(job.resolutionStatus, job.resolutionSummary).filter { it.isNotBlank() }.joinToString(": "))
            }
        }
    }
}

/** The admin part of the fleet dashboard (admin tokens only): the fleet's admin jobs. */
@Composable
fun FleetAdminSection(overview: OverviewState) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle("АДМИНИСТРИРОВАНИЕ")
        AdminJobsList(null, overview.servers.size)
    }
}

/** The admin actions of one server (its page's "Действия" section): run one, see its job and output. */
@Composable
fun ServerAdminSection(server: ServerState) {
    if (!HealingBridge.actorIsAdmin) {
        PlainText("Действия доступны только администратору.", StatusTheme.warningColor)
        return
    }
    val scope = rememberCoroutineScope()
    val running = remember { mutableStateOf(false) }
    val confirming = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<AdminActionResult?>(null) }
    val jobsTick = remember { mutableIntStateOf(0) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle("ДЕЙСТВИЯ")
        if (server.adminActions.isEmpty()) PlainText("Действий нет.", StatusTheme.warningColor)
        server.adminActions.forEach { action ->
            val confirm = action.requiresConfirmation && confirming.value != action.id
            TextButton(enabled = !running.value, onClick = {
                if (confirm) confirming.value = action.id
                else runAction(scope, server, action, confirming, running, result) { jobsTick.intValue++ }
            }) {
                Text((if (confirming.value == action.id) "Подтвердить: " else "") + action.title, color = StatusTheme.lowColor)
            }
            PlainText("${action.risk} · ${action.description}", StatusTheme.warningColor)
        }
        if (running.value) PlainText("Выполняется…", StatusTheme.warningColor)
        result.value?.let { r ->
            PlainText(r.message, if (r.ok) StatusTheme.lowColor else StatusTheme.criticalColor)
            if (r.output.isNotBlank()) JobOutput(r.output)
        }
        AdminJobsList(server.name, jobsTick.intValue)
    }
}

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
        result.value = withContext(Dispatchers.IO) { HealingBridge.runAdminAction(AdminActionSubmission(server.name, action.id, emptyList())) }
        running.value = false
        onDone()
    }
}
