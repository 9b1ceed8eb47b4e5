/*
 * Draws the inventory CSV export panel: field toggles, a group filter, summaries, the copy,
 * launcher-export and share actions, and a preview. Every setting lives in the MutableState
 * holders passed in. Their values are read during composition, so changing any of them recomposes
 * the panel and refreshes the summaries. Callbacks are cached with remember so the same instances
 * are handed down on every pass. exportedText gates the preview and exportStatus the closing line.
 */
package app.healing

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class InventoryExportScreen(
    val nodes: SnapshotStateList<Any?>,
    val selectedNodes: List<Any?>,
    val groupMap: Map<String?, String?>,
    val groupFilter: SnapshotStateList<String>,
    val nodeList: List<Any?>,
    val columnCount: Int,
    val rowCount: Int,
    val scope: CoroutineScope,
    val clipboard: ClipboardManager,
    val exportConfig: InventoryExporter,
    val context: Context,
    val showCpu: MutableState<Boolean>,
    val showRam: MutableState<Boolean>,
    val showHdd: MutableState<Boolean>,
    val showOs: MutableState<Boolean>,
    val showKernel: MutableState<Boolean>,
    val showHeader: MutableState<Boolean>,
    val textScale: MutableState<Float>,
    val title: MutableState<String?>,
    val exportedText: MutableState<String?>,
    val exportStatus: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Column with 12 spacing; the settings, the summaries, the actions and the preview go in it.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "Имя и IP включены по умолчанию. Остальные поля — ниже.",
                color = StatusTheme.warningColor,
                style = MaterialTheme.typography.bodySmall,
            )
            // Reading each toggle's value here subscribes the panel to it, so flipping a field
            // recomposes the selector and the summaries together.
            var cpuOn = showCpu.value
            var ramOn = showRam.value
            var hddOn = showHdd.value
            var osOn = showOs.value
            var kernelOn = showKernel.value
            var selectedFields = fillSummary(cpuOn, ramOn, hddOn, osOn, kernelOn)
            // Both callbacks are created on the first pass and reused on every later pass.
            val onToggleField = remember { ExportFieldToggle(showCpu, showRam, showHdd, showOs, showKernel) }
            val onNodeAction = remember { NodeSelectionSetter(3, nodes) }
            ExportFieldSelector(nodes, selectedFields, onToggleField, onNodeAction)
            // The group selector is shown only when the inventory has groups.
            if (selectedNodes.isEmpty().not()) {
                // A blank group clears the filter; any other group is toggled in or out of it (CallbackDispatcher kind 4).
                val toggleGroup = remember { CallbackDispatcher(4, groupFilter) }
                // The wrapper lambda is remembered too, so the group card gets one stable (String)
                // -> Unit that forwards to the cached dispatcher.
                val onGroupToggle: (String) -> Unit = remember { { group -> toggleGroup(group) } }
                // The group card (NodeGroupContent kind 0): "all nodes" first, then each group with its node count.
                val groupCounts = listOf("" to groupMap.size) + selectedNodes.map { group -> group.toString() to groupMap.values.count { it == group } }
                // The card gets a set copy of the current filter, and the content it returns is
                // invoked at once with null.
                NodeGroupContent(groupCounts, groupFilter.toSet(), selectedNodes, onGroupToggle, 0)(null)
            }
            var nodeCount = nodeList.size
            // trimmed group names, blank ones dropped
            var trimmedGroups = ArrayList<String>(groupFilter.size)
            // Example: a filter of [" web ", "", "db"] trims to ["web", "", "db"], and the loop
            // below keeps ["web", "db"].
            var groupIterator = groupFilter.iterator()
            while (groupIterator.hasNext()) {
                trimmedGroups.add(groupIterator.next().trim())
            }
            var activeGroups = ArrayList<String>()
            var trimmedIterator = trimmedGroups.iterator()
            while (trimmedIterator.hasNext()) {
                var group = trimmedIterator.next()
                if (!group.isBlank()) {
                    activeGroups.add(group)
                }
            }
            // "All nodes" applies when the inventory has no groups, "all groups" when groups exist
            // but no non-blank filter is left, and otherwise the names are listed. With ["web",
            // "db"] the count form reads "по 2 группам: web, db".
            var groupSummary =
                if (selectedNodes.isEmpty()) {
                    "Экспортируем все ноды из текущего inventory."
                } else if (activeGroups.isEmpty()) {
                    "Выбраны все группы inventory."
                } else if (activeGroups.size == 1) {
                    "Фильтр по группе: ${activeGroups.first()}."
                } else {
                    "Фильтр по ${activeGroups.size} группам: ${activeGroups.joinToString(", ")}."
                }
            var exportCount = nodeList.size
            var withCpu = showCpu.value
            var withRam = showRam.value
            var withHdd = showHdd.value
            var withOs = showOs.value
            var withKernel = showKernel.value
            // Name and IP always come first, then the enabled fields in a fixed os, kernel, cpu,
            // ram, hdd order. For example, everything on except kernel gives "имя, ip, os, cpu,
            // ram, hdd".
            var fields = ArrayList<String>()
            fields.add("имя")
            fields.add("ip")
            if (withOs) {
                fields.add("os")
            }
            if (withKernel) {
                fields.add("kernel")
            }
            if (withCpu) {
                fields.add("cpu")
            }
            if (withRam) {
                fields.add("ram")
            }
            if (withHdd) {
                fields.add("hdd")
            }
            var fieldsSummary = "CSV inventory по $exportCount нодам. Поля: ${fields.joinToString(", ")}."
            var withHeader = showHeader.value
            var scale = textScale.value
            var currentTitle = title.value
            // The cached action is rebuilt only when scope, nodeList or clipboard changes.
            // Mode 0 writes its result to exportedText, which drives the preview below.
            val onCopy = remember(scope, nodeList, clipboard) {
                ExportAction(scope, nodeList, nodes, clipboard, showHeader, textScale, title, showCpu, showRam, showHdd, showOs, showKernel, exportedText, 0)
            }
            // Keyed on exportConfig rather than clipboard, this action receives exportStatus as
            // its result holder.
            val onLauncherExport = remember(scope, nodeList, exportConfig) {
                ExportAction(scope, nodeList, nodes, exportConfig, showHeader, textScale, title, showCpu, showRam, showHdd, showOs, showKernel, exportStatus, 1)
            }
            // Sharing receives no result holder, so it changes neither the preview nor the status
            // line.
            val shareAction = remember(scope, nodeList, context) {
                ShareAction(scope, nodeList, nodes, context, showHeader, textScale, title, showCpu, showRam, showHdd, showOs, showKernel)
            }
            // The options card gets plain snapshots for display, while the three actions hold the
            // state objects themselves.
            ExportOptions(
                nodeCount,
                columnCount,
                rowCount,
                groupSummary,
                fieldsSummary,
                withHeader,
                scale,
                currentTitle,
                onCopy,
                onLauncherExport,
                shareAction,
            )
            var exported = exportedText.value
            // Until an export has filled exportedText the preview stays hidden.
            if (exported != null) {
                ExportPreview("ЭКСПОРТ", exported, Modifier.fillMaxWidth())
            }
            // The status line shows only when exportStatus is non-null and uses the high-severity
            // color.
            exportStatus.value?.let { Text(it, color = StatusTheme.highColor, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
