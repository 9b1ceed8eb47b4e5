/*
 * Renders the incident screens in Compose: one incident's detail view, the fleet's open incidents
 * on the dashboard with a type filter, bulk approval and per-server lists, and a server's
 * automation policy with domain credentials. It also holds the rows, chips and buttons these
 * screens share. Data enters as ServerState and IncidentState and leaves through callbacks or
 * submitter objects. Most state is remembered in the composition and keyed to a server name or
 * incident id, so switching either resets it. Approval and credentials follow one pattern: a child
 * sets a flag, and a LaunchedEffect keyed on that flag sends the request and then clears the flag.
 */
package app.healing

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One incident: what happened, what the agent did, the evidence, the recommendation and the suspects,
 * then its panel (ActionsPanel): the server's actions and automation sections ([openIncident] takes an
 * incident id or an AdminScreen section) and the incident's packet to share.
 */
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
    // Set to true by ActionsSection. The effect below clears it once the request returns, which
    // lets a later approval start the effect again.
    val approving = remember { mutableStateOf(false) }
    // Holds the message of the last approval outcome and is handed to ActionsSection to show.
    val approval = remember { mutableStateOf<String?>(null) }
    // ActionsSection only marks the approval as asked for; the request runs here.
    LaunchedEffect(approving.value) {
        // The effect also runs on first composition and again after the flag is reset to false;
        // this guard keeps both of those runs from submitting.
        if (!approving.value) return@LaunchedEffect
        val result = withContext(Dispatchers.IO) {
            // The submission carries the incident's server, problem class and approval category,
            // and submit runs on the IO dispatcher, off the main thread.
            ApprovalSubmitter(null, ApprovalSubmission(incident.serverName, incident.problemClass, incident.approvalCategory)).submit()
        }
        // Whatever the result, the message is kept for ActionsSection and is also passed to
        // onMessage.
        approval.value = result.message
        onMessage(result.message)
        approving.value = false
        // Only a successful approval reloads the data; a failure changes nothing but the message.
        if (result.ok) refresh()
    }
    // The incident's service opens the logs of its unit.
    val unit = server?.profile?.workloads?.firstOrNull { it.name == incident.serviceName }?.let(::serviceKey) ?: incident.serviceName
    // Example: an incident that requires approval but whose status IncidentStatus counts as
    // resolved gets canAct false.
    val canAct = incident.requiresApproval && IncidentStatus.isUnresolved(incident.status)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the incident id, so opening another incident drops the previous export outcome;
    // ActionsPanel writes into it through the share job.
    val exported = remember(incident.incidentId) { mutableStateOf<String?>(null) }
    // A blank problem class falls back to a generic title.
    ScreenColumn(padding, incident.problemClass.ifBlank { "Инцидент" }, onClose) {
        item { ServerHeaderRows(incident, 1) }
        item {
            // The incident's own server name wins. The loaded server's name is used only when it
            // is blank, and an empty string when both are missing.
            InfoRow("СЕРВЕР", incident.serverName.ifBlank { server?.name.orEmpty() })
            InfoRow("СТАТУС", statusText(incident))
            // The severity text is shown as it comes. Its color is the critical one only for
            // exactly "critical"; any other value, "high" included, takes the warning color.
            InfoRow("ВАЖНОСТЬ", incident.severity, healthColor(if (incident.severity == "critical") "critical" else "warning"))
            // The freshness label is used when present, and otherwise a label derived from the
            // incident.
            InfoRow(StatusTheme.formatMode(freshness.mode), freshness.label.ifBlank { incidentLabel(incident) })
        }
        item { ServerHeaderRows(incident, 2) }
        // The agent log section is left out entirely when the audit trail is empty.
        if (incident.auditTrail.isNotEmpty()) item {
            SectionTitle("ЖУРНАЛ АГЕНТА")
            incident.auditTrail.forEach { InfoRow(it.stage, it.message) }
        }
        // Agent commands appear only when the actor is an admin.
        if (HealingBridge.actorIsAdmin) item { AgentCommands(incident.serverName) }
        item { SectionTitle("ДОКАЗАТЕЛЬСТВА") }
        // Each evidence line becomes its own lazy item.
        items(incident.evidence) { PlainText(it) }
        if (incident.portAdvice.isNotEmpty()) item { IncidentSectionLambda(1, incident.portAdvice)() }
        // Both arguments from ActionsSection are ignored, so every log request opens the unit
        // resolved above.
        item { ActionsSection(incident, canAct, approving, approval) { _, _ -> openLogs(unit) } }
        // Without a loaded server there is no actions panel.
        server?.let { node ->
            item {
                // Remembered per server, incident and openIncident, so a new value of any of them
                // rebuilds the panel. The first two callbacks route AdminScreen.ACTIONS and
                // AdminScreen.POLICY through openIncident.
                val panel = remember(node, incident, openIncident) {
                    // ExportShareHandler uses this screen's coroutine scope, so a share started
                    // from the panel is cancelled when the screen leaves composition.
                    ActionsPanel({ openIncident(AdminScreen.ACTIONS) }, { openIncident(AdminScreen.POLICY) }, ExportShareHandler(scope), node, incident, context, exported)
                }
                panel()
            }
        }
        incident.storageSuspect?.let { item { IncidentSectionLambda(4, it)() } }
        // Only the non-blank parts of the network suspect are joined, with a space; if both are
        // blank, the block gets empty text.
        incident.networkSuspect?.let { suspect ->
            item { AppHelpers.LabeledBlock("СЕТЬ", listOf(suspect.summary, suspect.recommendation).filter { it.isNotBlank() }.joinToString(" "), Modifier.fillMaxWidth()) }
        }
    }
}

/** The agent's check and repair on [serverName] (AgentCommandAction), run as admin actions. */
@Composable
private fun AgentCommands(serverName: String) {
    val scope = rememberCoroutineScope()
    // Keyed on the server like the handler below, so output from a previous server is dropped when
    // the server changes.
    val result = remember(serverName) { mutableStateOf<String?>(null) }
    val runCommand: (String) -> Unit = remember(serverName) {
        { actionId ->
            result.value = "Выполняется..."
            // The running text is set before the launch, so a tap shows feedback at once. If two
            // commands overlap, the one that finishes last leaves its output.
            scope.launch {
                val done = HealingBridge.runAdminAction(serverName, actionId)
                result.value = done.messageAndOutput
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle("АГЕНТ")
        AgentCommandButtons(runCommand)
        // Nothing is shown until the first command has been tapped.
        result.value?.let { PlainText(it) }
    }
}

/** The fleet's open incidents on the dashboard: summary, type filter, approvals, then each group's servers. */
@Composable
fun LazyItemScope.FleetIncidentsSection(overview: OverviewState, refresh: () -> Unit = {}, openIncident: (ServerState, IncidentState) -> Unit) {
    // Pairs every incident with its server, because opening and grouping need the server. Example:
    // two servers with 2 and 3 incidents give 5 pairs.
    val all = overview.servers.flatMap { server -> server.incidents.map { server to it } }
    // Resolved incidents stay in all, so the summary can count closed and total incidents.
    val open = all.filter { IncidentStatus.isUnresolved(it.second.status) }
    // The chosen type ("" for all) and how many times the choice changed (FilterSelectAction).
    val selectedType = remember { mutableStateOf("") }
    val filterChanges = remember { mutableIntStateOf(0) }
    // A choice folds the list of types back.
    val typesExpanded = remember(filterChanges.intValue) { mutableStateOf(false) }
    // An empty type passes every incident; otherwise the problem class must match exactly.
    val shown = open.filter { selectedType.value.isEmpty() || it.second.problemClass == selectedType.value }
    // The server whose incidents are all listed, not only the first three (SelectionToggleAction).
    val expandedServer = remember { mutableStateOf<String?>(null) }
    // Holds the incidentKey values of the rows checked for bulk approval; IncidentsPanel and the
    // onlySelected filter read them.
    val selectedIds = remember { mutableStateListOf<String>() }
    val note = remember { mutableStateOf<String?>(null) }
    // Whether the approval confirmation is open; DismissDialogButton closes it.
    val sheetOpen = remember { mutableStateOf(false) }
    // True while the bulk approval runs, and it shows the progress card below.
    val approving = remember { mutableStateOf(false) }
    // When true, the pending list is narrowed to the checked incidents.
    val onlySelected = remember { mutableStateOf(false) }
    val rowState = remember { mutableIntStateOf(0) }
    // The bulk approval's progress: the share approved so far and the incident on the way.
    val bulkProgress = remember { mutableStateOf(0f) }
    val bulkStep = remember { mutableStateOf("") }
    val onBulkProgress = remember { ProgressUpdateLambda(bulkProgress, bulkStep, 0) }
    // This scope runs the bulk approval started from the panel.
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("ИНЦИДЕНТЫ ФЛОТА")
        // Worked example: 5 incidents, 3 of them open, give "Открыто 3 инцидента" with counts of 3
        // open, 2 closed and 5 in all. With none open, the verdict reads as a healthy fleet.
        val verdict = ReportVerdict(if (open.isEmpty()) "Флот в норме" else "Открыто ${open.size} ${incidentWord(open.size)}", open.isEmpty(), open.size, all.size - open.size, all.size, false)
        IncidentSummary(verdict, if (open.isEmpty()) StatusTheme.lowColor else StatusTheme.criticalColor)()
        if (open.isEmpty()) {
            EmptyIncidentsCard()
            // When no incident is open, nothing below is drawn: no filter, no approvals and no
            // groups.
            return@Column
        }
        // The list receives the open incidents sorted by lastSeenAt, highest first. Its callback
        // maps a group's first incident back to its pair by equality, and the first matching pair
        // wins.
        IncidentListItem(StatusTheme.successColor, open.map { it.second }.sortedByDescending { it.lastSeenAt }) { group ->
            open.firstOrNull { it.second == group.first() }?.let { openIncident(it.first, it.second) }
        }
        // Counts come from all open incidents, not the filtered ones, so each type keeps its count
        // while another is picked. Example: two incidents of one class and one of another give two
        // entries, counted 2 and 1.
        val types = open.groupBy { it.second.problemClass }.map { (problemClass, list) -> ReportEntry(problemClass, list.size) }
        val pickType = remember(filterChanges, selectedType) { FilterSelectAction(0, filterChanges, selectedType) }
        // Both actions share the change counter and the type state; setType is only called here
        // with "", which clears the filter.
        val setType = remember(filterChanges, selectedType) { FilterSelectAction(1, filterChanges, selectedType) }
        TypeFilterContent(1, items = types, expanded = typesExpanded, onToggle = { entry -> pickType(entry.problemClass) }).Content()
        // The active-type chip appears only while a type is picked, and tapping it clears the
        // choice.
        selectedType.value.takeIf { it.isNotEmpty() }?.let { type ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                PlainText("Тип: $type", StatusTheme.infoColor)
                TypeFilterContent(0, text = type, onClick = { setType("") }, state = typesExpanded).Content()
            }
        }
        // Incidents waiting for an operator: selected together and approved in one go.
        val pending = shown.filter { it.second.requiresApproval && it.second.remediationState != "approved" }
        // The selection narrows the listed rows only while onlySelected is on; pending itself
        // stays complete for the panel.
        val listed = if (onlySelected.value) pending.filter { incidentKey(it.second) in selectedIds } else pending
        IncidentsPanel(pending, selectedIds, listed, note, sheetOpen, scope, refresh, approving, onlySelected, openIncident, rowState, onBulkProgress::invoke)(this@FleetIncidentsSection)
        if (approving.value) {
            // Example: a bulkProgress of 0.4 shows 40%. toInt truncates, so 0.999 still shows 99%.
            ProgressCard(true, StatusTheme.lowColor, bulkProgress, bulkStep.value, "ОДОБРЕНИЕ · ${(bulkProgress.value * 100).toInt()}%", null, rememberUpdatedState(StatusTheme.lowColor))
        }
        // Groups come sorted by name, so a blank group sorts first and is titled with a dash.
        for ((group, pairs) in IncidentsUi.groupIncidents(shown)) {
            SectionTitle("ГРУППА ${group.ifBlank { "—" }}")
            // Within a group, incidents are split per server name and keep their order; each
            // list's first pair supplies the server.
            pairs.groupBy { it.first.name }.values.forEach { list ->
                val server = list.first().first
                // A single name in expandedServer means at most one server is expanded at a time.
                val expanded = expandedServer.value == server.serverName
                // Both toggles are remembered per server name and use modes 0 and 1 of
                // selectionToggle.
                val toggle = remember(server.name) { selectionToggle(0, server, expandedServer) }
                // Opening an incident folds its server's list back.
                val fold = remember(server.name) { selectionToggle(1, server, expandedServer) }
                // Collapsed, the item gets the count beyond the first three (5 incidents give 2);
                // expanded, it gets 0 and the rest are drawn below. Opening an incident folds the
                // list first.
                ActiveIncidentsItem(StatusTheme.successColor, server, list.map { it.second }, if (expanded) 0 else list.size - 3, { fold(); openIncident(server, it) }, toggle)(this@FleetIncidentsSection)
                if (expanded) {
                    // Draws the rows from the fourth one on, and only while the server is
                    // expanded.
                    list.drop(3).forEach { (_, incident) -> IncidentRow(incident) { fold(); openIncident(server, incident) } }
                    Text("Свернуть", color = StatusTheme.lowColor, style = MaterialTheme.typography.labelSmall, modifier = Modifier.clickable(onClick = toggle))
                }
            }
        }
    }
}

/** A server's automation policy and domain credentials (its page's "Политика" section). */
@Composable
fun LazyItemScope.ServerPolicySection(server: ServerState, includedTiers: Set<String>) {
    val scope = rememberCoroutineScope()
    // The order is fixed: each category's index here is the index ResourceSectionLambda receives
    // for its row.
    val categories = listOf("resources", "services", "storage", "dns_network", "packages", "web", "kubernetes", "domain")
    // Edits live in these states, keyed by server name. They survive recomposition and reset only
    // for another server, so fresh data for the same server does not overwrite unsaved changes.
    val modes = remember(server.name) { mutableStateOf(server.automation.categories) }
    // Starts from whether the server is already under autopilot.
    val fleetAuto = remember(server.name) { mutableStateOf(server.underAutopilot()) }
    val confirmCritical = remember(server.name) { mutableStateOf(server.automation.requireConfirmationForCritical) }
    val policyResult = remember(server.name) { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("АВТОМАТИЗАЦИЯ")
        ToggleItemContent(true, fleetAuto, 0)(this@ServerPolicySection)
        ToggleItemContent(true, confirmCritical, 1)(this@ServerPolicySection)
        // The plan decides which categories may change (ResourceSectionLambda).
        val row = remember(modes, includedTiers) { ResourceSectionLambda(categories, modes, includedTiers) }
        // One row per category, in the order of the list above.
        categories.indices.forEach { row.invoke(this@ServerPolicySection, it) }
        // The policy is built from the current states when the button is tapped. The fleet switch
        // becomes "auto" or "manual", the category map is sent as edited, and the result's message
        // replaces the saving text.
        Button(onClick = {
            policyResult.value = "Сохраняем..."
            val policy = AutomationPolicySubmission(server.name, if (fleetAuto.value) "auto" else "manual", confirmCritical.value, modes.value)
            scope.launch { policyResult.value = withContext(Dispatchers.IO) { PolicySubmitter(null, policy).submit() }.message }
        }, colors = ButtonDefaults.buttonColors(containerColor = StatusTheme.lowColor, contentColor = Color.Black)) { Text("Сохранить политику") }
        policyResult.value?.let { PlainText(it) }
        // Credentials go to the agent for the incident that asks for them.
        server.incidents.firstOrNull { it.authBackend.isNotBlank() || it.credentialHint.isNotEmpty() }?.let { incident ->
            DomainCredentialsForm(incident)
        }
    }
}

/**
 * Collects a domain user and password for an incident that asks for credentials. All of its state
 * is keyed by incident id, so switching incidents clears the typed values and the result.
 */
@Composable
private fun DomainCredentialsForm(incident: IncidentState) {
    val user = remember(incident.incidentId) { mutableStateOf("") }
    val password = remember(incident.incidentId) { mutableStateOf("") }
    val busy = remember(incident.incidentId) { mutableStateOf(false) }
    val result = remember(incident.incidentId) { mutableStateOf<String?>(null) }
    // RemediationInputs only marks the run; DomainCredentialsSubmitter sends it and clears the fields on success.
    LaunchedEffect(busy.value) {
        // Runs when busy turns true and hands the submitter this effect's coroutine scope. When
        // busy returns to false, the effect runs again but does nothing.
        if (busy.value) DomainCredentialsSubmitter(incident, {}, user, password, result, busy)(this)
    }
    SectionTitle("ДОМЕННЫЕ УЧЁТНЫЕ ДАННЫЕ")
    // The backend and domain defaults are only displayed, for when the incident names neither.
    InfoRow("БЭКЕНД", incident.authBackend.ifBlank { "sssd" })
    InfoRow("ДОМЕН", incident.domainName.ifBlank { "corp.lab" })
    // The form's hints are the incident's credential hints, followed by its failure reason when
    // that is not blank.
    RemediationInputs(RemediationTask(incident.credentialHint + listOfNotNull(incident.failureReason.takeIf { it.isNotBlank() })), user, password, busy, result)
}

/** Shown in place of the incident lists when nothing is open. */
@Composable
fun EmptyIncidentsCard() {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(StatusTheme.successColor).padding(12.dp)) {
        Text("Открытых инцидентов нет", color = StatusTheme.lowColor, fontWeight = FontWeight.Bold)
        PlainText("Агенты ничего не ждут от оператора.", StatusTheme.warningColor)
    }
}

/** Fleet incident helpers the incident cards share. */
object IncidentsUi {
    /** One count of the summary card. */
    @Composable
    fun StatCell(label: String, value: String, color: Color, modifier: Modifier, caption: String?) = StatCard(label, value, color, modifier, caption)

    /** A point of IncidentIcon's 64-unit grid, scaled by [s]. */
    fun scaledOffset(s: Float, x: Float, y: Float): Offset = Offset(x * s, y * s)

    /** Incidents with their servers by server group, groups in name order. */
    fun groupIncidents(incidents: List<Pair<ServerState, IncidentState>>): List<Pair<String, List<Pair<ServerState, IncidentState>>>> =
        incidents.groupBy { it.first.group }.toSortedMap().map { (group, list) -> group to list }
}

/** One incident of a list: icon, severity and summary, its tags; a tap opens it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun IncidentRow(incident: IncidentState, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The icon's first argument is 0.25 for incidents awaiting approval and 0 otherwise; the
        // severity color is passed as its ARGB value converted to Long.
        Canvas(Modifier.size(28.dp), onDraw = IncidentIcon(if (incident.requiresApproval) 0.25f else 0f, severityColor(incident.severity).toArgb().toLong()))
        Column(Modifier.weight(1f)) {
            Text(incident.problemClass, color = severityColor(incident.severity), fontWeight = FontWeight.Bold)
            PlainText(incident.summary)
            // The tags wrap onto new lines when the row runs out of width.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { IncidentChips(incident) }
        }
    }
}

/** An approval row: its checkbox, the server and the incident. */
@Composable
fun IncidentRow(node: ServerState, incident: IncidentState, checked: Boolean, onToggle: () -> Unit, onOpen: () -> Unit) {
    Column {
        Row(Modifier.clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
            // Tapping either the checkbox or the label row toggles the selection, while the
            // incident row below opens the incident instead.
            Checkbox(checked, { onToggle() })
            SmallLabel("${node.name} • ${incident.problemClass}", StatusTheme.warningColor)
        }
        IncidentRow(incident, onOpen)
    }
}

/** Status, severity, version, time and auth tags (IncidentTagsRow). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.IncidentChips(incident: IncidentState) {
    // The tags row becomes the receiver of Content, so it draws inside the caller's FlowRow.
    with(IncidentTagsRow(null, incident, severityColor(incident.severity), StatusTheme.warningColor)) { Content() }
}

@Composable
fun StatusChip(text: String, color: Color) {
    // The background is the text color at 12% alpha, so each chip is tinted by its own color.
    Text(text, color = color, style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.12f)).padding(horizontal = 6.dp, vertical = 2.dp))
}

/**
 * Matching ignores case, so "High" gets the high color; "low", "warning" and any unknown value get
 * the neutral color.
 */
fun severityColor(severity: String): Color = when (severity.lowercase()) {
    "critical" -> StatusTheme.criticalColor
    "high" -> StatusTheme.highColor
    "medium" -> StatusTheme.mediumColor
    else -> StatusTheme.neutralColor
}

/** "инцидент" agreeing with [count]: 1 инцидент, 3 инцидента, 5 инцидентов. */
fun incidentWord(count: Int): String = when {
    // This is checked first so that 11 to 14 (and 111 to 114, and so on) take the plural.
    // Examples: 11 gives инцидентов although 11 % 10 is 1; 21 gives инцидент, 22 gives инцидента
    // and 25 gives инцидентов.
    count % 100 in 11..14 -> "инцидентов"
    count % 10 == 1 -> "инцидент"
    count % 10 in 2..4 -> "инцидента"
    else -> "инцидентов"
}

/**
 * Applies the same rule as IncidentStatus.isUnresolved, for callers that hold only the status.
 */
fun isIncidentOpen(status: String): Boolean = IncidentStatus.isUnresolved(status)

/**
 * Text made only of whitespace also becomes null.
 */
fun nonBlankOrNull(text: String): String? = text.takeIf { it.isNotBlank() }

/**
 * InfoBlock, LabeledNote and DetailBlock all draw the same labeled block.
 */
@Composable
fun InfoBlock(title: String, text: String, modifier: Modifier) = AppHelpers.LabeledBlock(title, text, modifier)

@Composable
fun LabeledNote(title: String, text: String, modifier: Modifier) = AppHelpers.LabeledBlock(title, text, modifier)

@Composable
fun DetailBlock(title: String, text: String, modifier: Modifier) = AppHelpers.LabeledBlock(title, text, modifier)

/** A primary button and, when given, a secondary one. */
@Composable
fun ActionButtons(label: String, onClick: () -> Unit, secondLabel: String?, onSecond: (() -> Unit)?) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = StatusTheme.lowColor, contentColor = Color.Black)) { ButtonLabel(label, 2).Content() }
        // The secondary button is drawn only when both its label and its handler are given.
        if (secondLabel != null && onSecond != null) TextButton(onClick = onSecond) { Text(secondLabel, color = StatusTheme.lowColor) }
    }
}

/**
 * The two overloads differ only in that this one always draws both buttons and the next draws the
 * primary one alone.
 */
@Composable
fun SectionButton(label: String, onClick: () -> Unit, secondLabel: String, onSecond: () -> Unit) = ActionButtons(label, onClick, secondLabel, onSecond)

@Composable
fun SectionButton(label: String, onClick: () -> Unit) = ActionButtons(label, onClick, null, null)

/** Entries of a panel (DetailActionItem): each a tappable title over its hint. */
@Composable
internal fun ShowCheckItems(items: List<DetailActionItem>, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The whole card is the tap target for its item.
        items.forEach { item ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(StatusTheme.successColor).clickable(onClick = item.onClick).padding(10.dp)) {
                Text(item.title, color = StatusTheme.lowColor, fontWeight = FontWeight.SemiBold)
                PlainText(item.hint, StatusTheme.warningColor)
            }
        }
    }
}

/** Shares an incident's packet (ShareIncidentPacket) from the screen's coroutine scope. */
class ExportShareHandler(private val scope: CoroutineScope) {
    internal fun share(job: ShareIncidentPacket) {
        // The job runs in the scope given at construction, so it is cancelled together with that
        // scope.
        scope.launch(block = job as suspend CoroutineScope.() -> Unit)
    }
}

/** Builds the incident packet of [incident] on [node], shares it and leaves the outcome in [exportedText]. */
internal fun shareAction(shareHandler: ExportShareHandler, node: ServerState, incident: IncidentState, context: Context, exportedText: MutableState<String?>) {
    // The outcome lands in exportedText, which IncidentContent keys by incident id.
    shareHandler.share(ShareIncidentPacket(node, incident, context, exportedText, null))
}

/** One incident of a lazy list with its server; ItemLabelMapper keys it by position and identity. */
class IncidentRow(val server: ServerState, val incident: IncidentState)

/** The incident's id and first sighting, as ItemLabelMapper's keys name them. */
val IncidentState.id: String get() = incidentId

/**
 * Maps to firstSeenAt, just as id above maps to incidentId.
 */
val IncidentState.createdAt: String get() = firstSeenAt

/** The approval dialog's confirm: the selected incidents are approved one by one (bulkGrantPermissionsJob). */
@Composable
fun ApproveConfirmButton(
    onDone: () -> Unit,
    scope: CoroutineScope,
    sheetOpen: MutableState<Boolean>,
    approving: MutableState<Boolean>,
    note: MutableState<String?>,
    onlySelected: MutableState<Boolean>,
    selectedIds: SnapshotStateList<String>,
    selected: List<Pair<ServerState, IncidentState>>,
    onProgress: (Int, Int, String) -> Unit,
) {
    // Closes the dialog, marks the approval running and starts it (ClearStateAction mode 0).
    @Suppress("UNCHECKED_CAST")
    val start = ClearStateAction(onDone, scope, sheetOpen, approving, note, onlySelected as MutableState<UiIncident?>, selectedIds, ArrayList(selected), onProgress)
    // The handler holds a copy of the selection, so checks changed while the approval runs do not
    // alter its batch.
    TextButton(onClick = start) { Text("Разрешить", color = StatusTheme.lowColor) }
}

@Composable
fun DismissDialogButton(sheetOpen: MutableState<Boolean>) {
    // Cancel only closes the dialog; the selection and the note stay as they were.
    TextButton(onClick = { sheetOpen.value = false }) { Text("Отмена", color = StatusTheme.warningColor) }
}

@Composable
fun ApproveDialogTitle() = Text("Разрешить действие агента?")

@Composable
fun SelectedIncidentsText(selected: List<Pair<ServerState, IncidentState>>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Receives a copy of the selection, like the confirm button does.
        IncidentSectionLambda(0, ArrayList(selected))()
        selected.forEach { (server, incident) -> PlainText("${server.name} • ${incident.problemClass}") }
    }
}

/** What bulk triage sends for one incident (HealingBridge.submitApproval). */
data class IncidentApprovalRequest(val server: String, val problemClass: String, val approvalCategory: String, val channel: String, val ttlMinutes: Int)

/** One incident type of the type filter: the problem class and how many are open. */
data class ReportEntry(val problemClass: String, val count: Int)

@Composable
fun IncidentTypeRow(entry: ReportEntry, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        InfoRow(entry.problemClass, entry.count.toString(), StatusTheme.highColor)
    }
}

/** A policy row drawn by ResourceSectionLambda: [lockReason] names the plan that unlocks it. */
interface ComposableRow {
    /**
     * Called with the lazy item scope and the category's index in the fixed category list.
     */
    @Composable
    fun invoke(context: LazyItemScope, index: Int)
}

/** Flips a category between "auto" and "manual", only when the plan includes it. */
class ModePreferenceUpdater(private val included: Boolean, private val modes: MutableState<Map<String, String>>, private val category: String) : () -> Unit {
    override fun invoke() {
        // A category outside the plan ignores taps completely.
        if (!included) return
        // A category with no entry counts as auto, so its first tap writes "manual" and the next
        // tap writes "auto".
        val auto = (modes.value[category] ?: "auto") == "auto"
        // A new map is assigned rather than the old one changed, so the state registers the change
        // and recomposes.
        modes.value = modes.value + (category to if (auto) "manual" else "auto")
    }
}

/** The card draws the row (PolicyCategoryCard); the whole row toggles it while the plan includes it. */
@Composable
fun ResourceSection(index: Int, category: String, label: String, sub: String, auto: Boolean, included: Boolean, lockReason: String?, onToggle: () -> Unit) {
    // Taps on the box count only while the category is included; the card receives the same
    // toggle.
    Box(Modifier.fillMaxWidth().clickable(enabled = included, onClick = onToggle)) {
        PolicyCategoryCard(index, category, auto, included, false, onToggle, { label }, { sub }, lockReason)
    }
}

@Composable
fun ToggleSection(title: String, description: String, checked: Boolean, enabled: Boolean, onToggle: (Boolean) -> Unit) {
    // A tap on the row sends the opposite of checked, just as the switch does, and when disabled
    // both ignore taps.
    Row(Modifier.fillMaxWidth().clickable(enabled = enabled) { onToggle(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = StatusTheme.normalColor, fontWeight = FontWeight.SemiBold)
            PlainText(description, StatusTheme.warningColor)
        }
        Switch(checked = checked, onCheckedChange = onToggle, enabled = enabled)
    }
}

/** A status label of a header row (ServerHeaderRows kind 0): the same chip as the incident tags. */
@Composable
fun StatusLabel(text: String, color: Color) = StatusChip(text, color)
