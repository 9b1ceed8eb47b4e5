/*
 * Builds the fleet inventory CSV and sends it somewhere. inventoryCsv turns ServerState nodes into
 * rows. ExportAction copies the CSV to the clipboard or hands it to InventoryExporter, which parks
 * it in a pending state before it opens the file picker. ShareAction writes the CSV to a file and
 * shares it. The field and node toggles write to Compose states that the actions read at click
 * time. ServerInventoryReader pulls each node from HealingBridge to make a text report and an
 * all-fields CSV, and the composables at the end draw chips, summaries, the preview and a badge.
 */
package app.healing

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/*
 * The fleet inventory export. Its columns: имя and ip always, then os, kernel, cpu (cores), ram and
 * hdd (sizes) when their field is on; each cell goes through ColumnValueMapper's CSV quoting.
 * The node selection is a list of (name, included) pairs.
 */

/** The optional fields that are on, by key. */
fun fillSummary(cpu: Boolean, ram: Boolean, hdd: Boolean, os: Boolean, kernel: Boolean): Set<String> =
    listOf("cpu" to cpu, "ram" to ram, "hdd" to hdd, "os" to os, "kernel" to kernel).filter { it.second }.map { it.first }.toSet()

/** Inventory rows as CSV, sorted by name; the header row first when [header]. */
fun inventoryCsv(nodes: List<Any?>, header: Boolean, cpu: Boolean, ram: Boolean, hdd: Boolean, os: Boolean, kernel: Boolean): String {
    // This mapper is applied to each list of cells, and each result is cast to String to form one
    // line.
    val row = ColumnValueMapper(10)
    // With a null server each optional cell falls back to its column label, which makes the header
    // row. takeIf turns a switched-off column into null, and listOfNotNull drops it, so the header
    // and data rows always have the same columns.
    fun cells(s: ServerState?): List<String> = listOfNotNull(
        s?.name ?: "имя",
        s?.address ?: "ip",
        (s?.distro ?: "os").takeIf { os },
        (s?.profile?.kernelVersion ?: "kernel").takeIf { kernel },
        (s?.profile?.cpuCores?.toString() ?: "cpu").takeIf { cpu },
        (s?.let { formatBytes(it.profile.memoryTotalKb * 1024) } ?: "ram").takeIf { ram },
        (s?.let { formatBytes(it.profile.diskTotalKb * 1024) } ?: "hdd").takeIf { hdd },
    )
    // Every node must be a ServerState, or the cast throws. Rows are ordered by the String that
    // ColumnValueMapper(3) gives for each server.
    val servers = nodes.map { it as ServerState }.sortedBy { ColumnValueMapper(3)(it) as String }
    // The optional header row goes first, then one line per sorted server. Lines are joined with
    // "\n" and there is no trailing newline, so an empty list with no header gives "".
    return ((if (header) listOf(cells(null)) else emptyList()) + servers.map { cells(it) }).joinToString("\n") { row(it) as String }
}

/** Turns one optional field on or off by its key. */
class ExportFieldToggle(
    private val cpu: MutableState<Boolean>,
    private val ram: MutableState<Boolean>,
    private val hdd: MutableState<Boolean>,
    private val os: MutableState<Boolean>,
    private val kernel: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(key: String) {
        // Any key other than cpu, ram, hdd or os falls through to kernel, so an unknown key
        // toggles the kernel column.
        val field = when (key) { "cpu" -> cpu; "ram" -> ram; "hdd" -> hdd; "os" -> os; else -> kernel }
        field.value = !field.value
    }
}

/** Puts a node in the export or leaves it out (kind 3): (name, included). */
class NodeSelectionSetter(private val kind: Int, private val nodes: SnapshotStateList<Any?>) : (Any?, Any?) -> Unit {
    override fun invoke(name: Any?, included: Any?) {
        // Only the first pair whose name matches is replaced. A name that is not in the list
        // changes nothing. Writing through the list index updates the SnapshotStateList, so
        // composables that read it are recomposed.
        val index = nodes.indexOfFirst { (it as Pair<*, *>).first == name }
        if (index >= 0) nodes[index] = name to included
    }
}

/** Copies the CSV (mode 0, the text also goes to the preview) or saves it to a picked file (mode 1). */
class ExportAction(
    private val scope: CoroutineScope,
    private val nodeList: List<Any?>,
    private val nodes: SnapshotStateList<Any?>,
    private val target: Any,
    private val header: MutableState<Boolean>,
    private val textScale: MutableState<Float>,
    private val title: MutableState<String?>,
    private val cpu: MutableState<Boolean>,
    private val ram: MutableState<Boolean>,
    private val hdd: MutableState<Boolean>,
    private val os: MutableState<Boolean>,
    private val kernel: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        // Exporting nothing is a slip, not an empty file.
        if (nodeList.isEmpty()) {
            status.value = "Нечего экспортировать: не выбрано ни одной ноды."
            return
        }
        // The flags are read from their states here, so a toggle made after construction still
        // shows up in the next export.
        val csv = inventoryCsv(nodeList, header.value, cpu.value, ram.value, hdd.value, os.value, kernel.value)
        val fileName = csvFileName(title.value)
        if (mode == 0) {
            (target as ClipboardManager).setPrimaryClip(ClipData.newPlainText(fileName, csv))
            status.value = csv
        } else {
            (target as InventoryExporter).export(PendingReportExport(fileName, csv))
            status.value = "Выбери файл — CSV запишется в него."
        }
    }
}

/**
 * The title is trimmed, and a blank title counts as missing. For example, "  fleet " gives
 * "fleet.csv", while null or "   " gives "inventory.csv".
 */
private fun csvFileName(title: String?): String = (title?.trim()?.ifBlank { null } ?: "inventory") + ".csv"

/** Shares the CSV as a text/csv file; with no node selected there is nothing to share. */
class ShareAction(
    private val scope: CoroutineScope,
    private val nodeList: List<Any?>,
    private val nodes: SnapshotStateList<Any?>,
    private val context: Context,
    private val header: MutableState<Boolean>,
    private val textScale: MutableState<Float>,
    private val title: MutableState<String?>,
    private val cpu: MutableState<Boolean>,
    private val ram: MutableState<Boolean>,
    private val hdd: MutableState<Boolean>,
    private val os: MutableState<Boolean>,
    private val kernel: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Unlike ExportAction, an empty selection returns silently without setting any message.
        if (nodeList.isEmpty()) return
        val fileName = csvFileName(title.value)
        val csv = inventoryCsv(nodeList, header.value, cpu.value, ram.value, hdd.value, os.value, kernel.value)
        // The CSV is first written to a file named after the title. Whatever writeShareFile
        // returns is then passed to shareFile with the MIME type text/csv.
        shareFile(context, writeShareFile(context, fileName, csv), fileName, "text/csv")
    }
}

/** The CSV of the selected nodes with its header, built node by node with progress. */
fun buildExport(items: List<*>, cpu: Boolean, ram: Boolean, hdd: Boolean, os: Boolean, kernel: Boolean, source: List<Any?>, onProgress: (Float, String) -> Unit): PendingReportExport {
    // Progress is (i + 1) / size, so four nodes report 0.25, 0.5, 0.75 and 1.0. An empty list
    // skips the loop entirely, so the division never runs with size 0. All progress is reported
    // before the CSV is built.
    items.forEachIndexed { i, node -> onProgress((i + 1f) / items.size, (node as ServerState).name) }
    // The file name is fixed and the header is always included, whatever the caller's header
    // setting.
    return PendingReportExport("inventory.csv", inventoryCsv(items, true, cpu, ram, hdd, os, kernel))
}

/** Progress of a collection run: the share done and what it is on. */
class ProgressCallback(private val progress: MutableState<Float>, private val status: MutableState<String>, private val kind: Int) : (Float, String) -> Unit {
    override fun invoke(done: Float, message: String) {
        progress.value = done
        status.value = message
    }
}

/** Saves an export to a file the user picks: the export waits in [pending] until the picker answers. */
class InventoryExporter(private val launcher: ManagedActivityResultLauncher<String, Uri?>, private val pending: MutableState<PendingReportExport?>) {
    /**
     * The export is stored before launch, so the picker's result handler can find it in pending
     * when it answers.
     */
    fun export(snapshot: PendingReportExport) {
        pending.value = snapshot
        launcher.launch(snapshot.fileName)
    }
}

/** The bridge an inventory is read from. */
data class SessionInfo(val inventoryContext: String) {
    /**
     * Returns this same instance.
     */
    fun snapshot(): SessionInfo = this
}

/** A collected inventory: the readable report and the CSV snapshot of every node's data. */
data class InventoryPacket(val text: String, val snapshot: PendingReportExport)

/** Reads each node's current data from the bridge for an inventory report. */
object ServerInventoryReader {
    suspend fun buildReport(
        packageNames: List<String>,
        includeServices: Boolean,
        includeLogs: Boolean,
        includeJournalEvents: Boolean,
        includeTasks: Boolean,
        includeAutomation: Boolean,
        session: String,
        progressCallback: (Float, String) -> Unit,
    ): InventoryPacket {
        val servers = ArrayList<ServerState>()
        val lines = ArrayList<String>()
        // Progress is reported before each node as i / size, so the first node reports 0 and the
        // last reaches 1 only at the final call.
        packageNames.forEachIndexed { i, name ->
            progressCallback(i.toFloat() / packageNames.size, "Собираем $name...")
            val server = HealingBridge.fetchServer(session, name)
            // When the bridge returns no server, the node gets one note line and is left out of
            // servers and the CSV, but it is still counted in the final total.
            if (server == null) {
                lines += "== $name: мост не ответил"
                return@forEachIndexed
            }
            servers += server
            lines += "== ${server.name} (${server.group}, ${server.address}) · ${server.health}"
            // Each section is added only when its flag is on. Services and tasks are also skipped
            // when their lists are empty.
            if (includeServices && server.profile.workloads.isNotEmpty()) lines += "Сервисы: " + server.profile.workloads.joinToString { "${it.name} ${it.status}" }
            if (includeJournalEvents) HealingBridge.fetchReport(session, name)?.timeline?.forEach { lines += "Событие: ${describeEntry(it, server.incidents)}" }
            if (includeTasks && server.adminActions.isNotEmpty()) lines += "Задачи: " + server.adminActions.joinToString { it.title }
            if (includeAutomation) lines += "Автоматизация: ${server.automation.globalMode} " + server.automation.categories.entries.joinToString { "${it.key}=${it.value}" }
            // Each log section gives one line: its last log line, labelled by unit or by title
            // when the unit is blank.
            if (includeLogs) HealingBridge.fetchLogs(session, name, null)?.sections?.forEach { lines += "Лог ${it.unit.ifBlank { it.title }}: ${it.lines.lastOrNull().orEmpty()}" }
        }
        // For example, three names with one bridge miss gives "Собрано нод: 2 из 3." With no names
        // at all the report is empty and the CSV holds only the header.
        progressCallback(1f, "Собрано нод: ${servers.size} из ${packageNames.size}.")
        // The CSV always includes every optional column and the header, regardless of the include
        // flags.
        return InventoryPacket(lines.joinToString("\n"), PendingReportExport("inventory-full.csv", inventoryCsv(servers, true, true, true, true, true, true)))
    }
}

/**
 * The first row shows one chip per optional column, in a fixed order, lit when its key is in
 * selectedFields. The second row shows one chip per (name, included) pair; tapping a node chip
 * passes the opposite of its current state to onNodeAction. Only a value of exactly true counts as
 * included, so a null second value shows as off and a tap turns it on.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ExportFieldSelector(nodes: SnapshotStateList<Any?>, selectedFields: Set<String>, onToggleField: (String) -> Unit, onNodeAction: (Any?, Any?) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (key in listOf("os", "kernel", "cpu", "ram", "hdd")) {
            FilterChip(key in selectedFields, { onToggleField(key) }, { Text(key) })
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (node in nodes.map { it as Pair<*, *> }) {
            FilterChip(node.second == true, { onNodeAction(node.first, node.second != true) }, { Text(node.first.toString()) })
        }
    }
}

/**
 * The summary line uses the same file name rule as the exports. For example, title "fleet" with 5
 * columns, 10 rows and a header gives "fleet.csv: 5 кол. × 10 стр., с заголовком".
 */
@Composable
fun ExportOptions(
    nodeCount: Int,
    columnCount: Int,
    rowCount: Int,
    groupSummary: String,
    fieldsSummary: String,
    withHeader: Boolean,
    scale: Float,
    title: String?,
    onCopy: () -> Unit,
    onExport: () -> Unit,
    onShare: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        PlainText(groupSummary)
        PlainText(fieldsSummary)
        Text("${csvFileName(title)}: $columnCount кол. × $rowCount стр." + if (withHeader) ", с заголовком" else "", color = MutedTextColor, style = MaterialTheme.typography.bodySmall)
        ActionButtonsRow("Копировать CSV", onCopy, "Сохранить CSV", onExport)
        ActionButtonsRow("Поделиться CSV", onShare)
    }
}

/**
 * Shows the text in a monospace font so the CSV columns stay aligned in the preview.
 */
@Composable
fun ExportPreview(title: String, text: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle(title)
        Text(text, color = StatusTheme.normalColor, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A small outlined label whose border and text share the given color.
 */
@Composable
fun StatusBadge(text: String, color: Color) {
    Text(text, Modifier.border(1.dp, color, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp), color = color, style = MaterialTheme.typography.labelSmall)
}
