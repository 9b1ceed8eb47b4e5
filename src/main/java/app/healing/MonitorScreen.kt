/*
 * Builds three monitoring panels: a remediation form, a disk summary and a CPU and process
 * summary. Each is a column spaced by 12dp, and each takes headline or fallback figures from
 * server.metrics. All changing values live in MutableState objects that the caller passes in. The
 * form's button writes busy and result, and the CPU panel flips sortByCpu. In this file, those
 * values are only read back to enable the button, show the result and pick the sort label.
 */
package app.healing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Both text fields are bound straight to target and secret. Pressing the button sets busy and
 * clears result, which disables the button and hides any earlier result panel until result becomes
 * non-null again.
 */
@Composable
fun RemediationInputs(
    task: RemediationTask,
    target: MutableState<String>,
    secret: MutableState<String>,
    busy: MutableState<Boolean>,
    result: MutableState<String?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionLabel("Что ввести")
        HintText(task.hints.joinToString(" "), null)
        OutlinedTextField(
            value = target.value,
            onValueChange = { target.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Значение") },
            singleLine = true
        )
        OutlinedTextField(
            value = secret.value,
            onValueChange = { secret.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true
        )
        // Both fields must be filled and no run may be in progress
        Button(
            onClick = {
                busy.value = true
                result.value = null
            },
            enabled = !busy.value && !target.value.isBlank() && !secret.value.isBlank(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Color.Black)
        ) { Text("Выполнить") }
        // Any non-null result shows the panel, including an empty string.
        result.value?.let {
            ResultPanel("РЕЗУЛЬТАТ", it, Modifier.fillMaxWidth())
        }
    }
}

/**
 * The tile counts the volumes list, while localVolumes and networkVolumes feed their own sections.
 * The three lists are used as given, so the tile count need not equal local plus network.
 */
@Composable
fun DiskOverview(
    storage: StorageReport,
    volumes: ArrayList<Volume>,
    localVolumes: ArrayList<Volume>,
    networkVolumes: ArrayList<Volume>,
    server: ServerState
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val metrics = server.metrics
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            MetricTile("DISK", "${metrics.diskPercent}%", levelColor(metrics.diskPercent), Modifier.weight(1f), null)
            MetricTile("ТОМА", volumes.size.toString(), Accent, Modifier.weight(1f), null)
        }
        // Reported total first, then the formatted metric, then a placeholder
        var total = storage.totals.label
        // Example: with a blank label and a diskTotal that formats to a blank string, the line
        // shows the placeholder.
        if (total.isBlank()) {
            val formatted = formatSize(metrics.diskTotal)
            total = if (formatted.isBlank()) "нет данных" else formatted
        }
        InfoLine("ВСЕГО", total, Modifier.fillMaxWidth())
        // The first sentence is always present, and counts are added only for non-empty lists. For
        // example, 2 local and 0 network volumes give two sentences joined by a space.
        val notes = buildList {
            add("Общий объём считаем только по локальным дискам.")
            if (localVolumes.isNotEmpty()) {
                add("Локальных томов: " + localVolumes.size + ".")
            }
            if (networkVolumes.isNotEmpty()) {
                add("Сетевых томов: " + networkVolumes.size + ".")
            }
        }
        HintText(notes.joinToString(" "), null)
        // The wording depends on the overall volumes list, not on localVolumes. So an empty local
        // list still gets the real-mounts text whenever volumes has entries.
        InfoLine(
            "ПОДСКАЗКА",
            if (volumes.isEmpty()) {
                "Показываем общий объём. Детали по точкам монтирования ещё догружаются."
            } else {
                "Показаны реальные точки монтирования. Общий объём считаем только по локальным дискам."
            },
            Modifier.fillMaxWidth()
        )
        SectionLabel("Локальные тома")
        // With no local volumes, a waiting status stands in for the rows. Otherwise each row
        // passes its index and 35L to AnimatedEntry.
        if (localVolumes.isEmpty()) {
            InfoLine("СТАТУС", "Ждём свежий снимок точек монтирования", Modifier.fillMaxWidth())
        } else {
            localVolumes.forEachIndexed { index, volume ->
                AnimatedEntry(index, 35L) { VolumeRow(volume) }
            }
        }
        // When there are no network volumes, the whole block, heading included, is left out.
        if (networkVolumes.isNotEmpty()) {
            SectionLabel("Сетевые тома")
            networkVolumes.forEachIndexed { index, volume ->
                AnimatedEntry(index, 35L) { NetworkVolumeRow(volume) }
            }
        }
    }
}

/**
 * Processes are drawn in the order given. This composable never sorts them; it only flips
 * sortByCpu and the label that shows it.
 */
@Composable
fun CpuOverview(
    hint: String,
    processes: List<ProcessInfo>,
    server: ServerState,
    snapshot: ProcessSnapshot,
    sortByCpu: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val metrics = server.metrics
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            MetricTile("CPU", "${metrics.cpuPercent}%", levelColor(metrics.cpuPercent), Modifier.weight(1f), null)
            val load = snapshot.load
            // A blank load in the snapshot falls back to metrics.loadText.
            InfoLine("НАГРУЗКА", if (load.isBlank()) metrics.loadText else load, Modifier.weight(1f))
        }
        HintText(hint, null)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count comes from snapshot.processes, which can differ in size from the processes
            // list drawn below.
            StatChips(
                listOf(
                    "ПРОЦЕССЫ" to snapshot.processes.size.toString(),
                    "РЕЖИМ" to snapshot.mode.label.uppercase(Locale.getDefault())
                ),
                Modifier.weight(1f)
            )
            // remember keeps one lambda across recompositions. It reads sortByCpu.value at click
            // time, so each tap inverts the current value and switches the label between CPU and
            // RAM.
            val toggleSort = remember { { sortByCpu.value = !sortByCpu.value } }
            Box(modifier = Modifier.clickable(onClick = toggleSort)) {
                SmallLabel(if (sortByCpu.value) "↓ CPU" else "↓ RAM", Accent)
            }
        }
        // Each row passes its index and 30L to AnimatedEntry, while volume rows use 35L.
        processes.forEachIndexed { index, process ->
            AnimatedEntry(index, 30L) { ProcessRow(process) }
        }
    }
}
