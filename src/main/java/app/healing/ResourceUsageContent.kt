/*
 * Renders either a CPU or a RAM breakdown for a server in Compose. Detailed values come from a
 * ResourceDetailState snapshot, and the ServerState profile is used where snapshot strings are
 * blank. Argument order at construction fixes which breakdown is shown, and the instance is then
 * called like a composable through invoke. Both breakdowns show headline cards, a hint derived
 * from parsed numbers, a refresh button wired to onRefresh, and top processes once the snapshot
 * lists them.
 */
package app.healing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// mode 0 renders the CPU breakdown, mode 1 the RAM breakdown.
class ResourceUsageContent private constructor(
    private val mode: Int,
    private val snapshot: ResourceDetailState,
    private val stats: ServerState,
    private val onRefresh: () -> Unit,
) {

    /**
     * Snapshot first selects mode 0; the public constructors differ only in argument order.
     */
    constructor(snapshot: ResourceDetailState, stats: ServerState, onRefresh: () -> Unit) :
        this(0, snapshot, stats, onRefresh)

    /**
     * Stats first selects mode 1, so swapping the first two arguments switches CPU to RAM.
     */
    constructor(stats: ServerState, snapshot: ResourceDetailState, onRefresh: () -> Unit) :
        this(1, snapshot, stats, onRefresh)

    @Composable
    private fun cpuContent() {
        val profile = stats.profile
        Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                StatCard(
                    label = "CPU",
                    value = "${profile.cpuPercent}%",
                    color = StatusTheme.colorForScore(profile.cpuPercent),
                    modifier = Modifier.weight(1f),
                    null
                )
                StatCard(
                    label = "ЯДРА",
                    value = snapshot.cpu.cores.toString(),
                    color = StatusTheme.neutralColor,
                    modifier = Modifier.weight(1f),
                    null
                )
            }
            // Display prefers the snapshot's load string, using the profile's only when it is
            // blank.
            val load = snapshot.cpu.loadAverage.ifBlank { profile.loadAverage }
            InfoRow("НАГРУЗКА", load, Modifier.fillMaxWidth())
            val topProcesses = snapshot.cpu.topProcesses
            StatusNote(
                if (topProcesses.isNotEmpty()) {
                    "Срез по CPU уже готов. Сначала проверь подсказку и горячие процессы."
                } else {
                    "Срез по CPU уже есть, а список процессов ещё может догружаться."
                },
                null
            )
            // The hint is based on the snapshot's own load value, not on the profile fallback.
            val loadValues = snapshot.cpu.loadAverage.split("/").mapNotNull { it.trim().replace(",", ".").toDoubleOrNull() }
            val loadHint = loadValues.lastOrNull()?.let { lastLoad ->
                val cpuCores = snapshot.cpu.cores.coerceAtLeast(1)
                // Only the last load value is compared; with 2 cores, load 2.5 at 75% takes the
                // first branch, 2.5 at 40% the second and 0.5 at 85% the third.
                when {
                    lastLoad >= cpuCores && profile.cpuPercent >= 70 -> {
                        "CPU выглядит реально нагруженным: load уже на уровне числа ядер или выше."
                    }
                    lastLoad >= cpuCores -> {
                        "Load выше числа ядер, но мгновенный CPU% не критичен. Возможны короткие bursts или ожидание I/O."
                    }
                    profile.cpuPercent >= 80 -> {
                        "CPU usage высокий прямо сейчас. Стоит посмотреть TOP и горячие процессы."
                    }
                    else -> {
                        "Явного CPU pressure сейчас не видно."
                    }
                }
            }.orEmpty()
            // A hint row appears only when at least one load value parsed.
            if (loadHint.isNotBlank()) InfoRow("ПОДСКАЗКА", loadHint, Modifier.fillMaxWidth())
            RefreshButton(onRefresh, null)
            if (topProcesses.isNotEmpty()) {
                SectionHeader("Топ процессов CPU")
                topProcesses.forEachIndexed { index, process ->
                    StaggeredItem(index, 30L) {
                        CpuProcessRow(process)
                    }
                }
            }
        }
    }

    @Composable
    private fun ramContent() {
        val profile = stats.profile
        Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                StatCard(
                    label = "RAM",
                    value = "${profile.ramPercent}%",
                    color = StatusTheme.colorForScore(profile.ramPercent),
                    modifier = Modifier.weight(1f),
                    null
                )
                // With memoryTotalKb 8000000 and ramPercent 45 the fallback is formatKb(3600000),
                // and "warm" shows if that formats blank.
                StatCard(
                    label = "ИСПОЛЬЗУЕТСЯ",
                    // Until the snapshot brings the used size, it is the profile's RAM share of the total.
                    value = snapshot.memory.usedMemory.ifBlank { formatKb(profile.memoryTotalKb * profile.ramPercent / 100).ifBlank { "warm" } },
                    color = StatusTheme.neutralColor,
                    modifier = Modifier.weight(1f),
                    null
                )
            }
            // Ratios below use only the snapshot's strings parsed by parseSize, never the profile
            // values.
            val memoryTotal = parseSize(snapshot.memory.totalMemory)
            val memoryAvailable = parseSize(snapshot.memory.availableMemory)
            // memoryFree holds the parsed cache size used by the cache branch.
            val memoryFree = parseSize(snapshot.memory.cacheMemory)
            val swapUsed = parseSize(snapshot.memory.usedSwap)
            val memoryHint = when {
                // A total of zero or less gives an empty hint, so no ratio divides by it.
                memoryTotal <= 0.0 -> ""
                // Checked before the plain low-available case: total 16 and available 2 give
                // 0.125, and swapUsed 300, above 256.0, makes this branch win where 100 would not.
                memoryAvailable / memoryTotal < 0.15 && swapUsed > 256.0 -> {
                    "Похоже на реальное memory pressure: мало available RAM и уже используется swap."
                }
                memoryAvailable / memoryTotal < 0.15 -> {
                    "Available RAM низкая. Если система подтормаживает, проверь top memory consumers."
                }
                // Reached only when available is at least 15% of the total; ramPercent 80 with
                // cache 6 of 16 (0.375) lands here.
                profile.ramPercent >= 70 && memoryFree / memoryTotal > 0.3 -> {
                    "Памяти занято много, но большая часть может быть cache. Это не всегда проблема само по себе."
                }
                else -> {
                    "RAM выглядит спокойно: available memory еще есть, явного давления не видно."
                }
            }
            if (memoryHint.isNotBlank()) InfoRow("ПОДСКАЗКА", memoryHint, Modifier.fillMaxWidth())
            // Total falls back to the profile's kilobyte total, then to a no-data text.
            InfoRow(
                "ВСЕГО",
                snapshot.memory.totalMemory.ifBlank { formatKb(profile.memoryTotalKb).ifBlank { "нет данных" } },
                Modifier.fillMaxWidth()
            )
            InfoRow("ДОСТУПНО", snapshot.memory.availableMemory.ifBlank { "ждём свежий снимок" }, Modifier.fillMaxWidth())
            InfoRow("КЭШ", snapshot.memory.cacheMemory.ifBlank { "ждём свежий снимок" }, Modifier.fillMaxWidth())
            // Both swap strings blank leave " / ", which trims to empty and shows the waiting
            // text; otherwise only outer whitespace and then outer slashes are stripped.
            InfoRow(
                "ПОДКАЧКА",
                (snapshot.memory.usedSwap + " / " + snapshot.memory.totalSwap).trim().trim('/').ifBlank { "ждём свежий снимок" },
                Modifier.fillMaxWidth()
            )
            RefreshButton(onRefresh, null)
            val topProcesses = snapshot.memory.topProcesses
            if (topProcesses.isNotEmpty()) {
                SectionHeader("Топ процессов RAM")
                topProcesses.forEachIndexed { index, process ->
                    StaggeredItem(index, 30L) {
                        MemoryProcessRow(process)
                    }
                }
            }
        }
    }

    /**
     * Being an operator, the instance renders by being called directly, e.g. content().
     */
    @Composable
    operator fun invoke() {
        // Any mode other than 0 renders RAM.
        when (mode) {
            0 -> cpuContent()
            else -> this.ramContent()
        }
    }
}
