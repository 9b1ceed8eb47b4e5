package app.healing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import java.util.Locale

/**
 * Emits the server, detail and group sections first, then exactly one further section chosen by
 * mode.
 */
private class MountListContent(
    private val mode: ActionsHost,
    private val model: ResourceDetailState,
    private val target: ServerState,
    private val groupName: String,
    private val onAction: () -> Unit,
    private val items: ArrayList<Any?>,
    private val sizeBytes: Long,
    private val selectedState: MutableState<Any?>,
    private val pendingState: MutableState<Any?>,
    private val onRename: () -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        scope.item(content = composableLambdaInstance(-671979969, true, ServerSectionContent(target, groupName, onAction, 1)))
        scope.item(content = composableLambdaInstance(2122592950, true, DetailSectionContent(5, model)))
        scope.item(content = composableLambdaInstance(-954094729, true, GroupSectionContent(groupName, items, sizeBytes, selectedState, pendingState)))
        when (mode) {
            ActionsHost.NODE -> {
                scope.item(content = composableLambdaInstance(-523009993, true, ActionsSectionContent(model, target, onRename)))
            }
            ActionsHost.CONTAINER -> {
                scope.item(content = composableLambdaInstance(1605629536, true, ActionsSectionContent(target, model, onRename)))
            }
            ActionsHost.DISK -> {
                val mounts = model.disk.mounts
                val filteredMounts = ArrayList<Any?>()
                val mountsIterator = mounts.iterator()
                while (mountsIterator.hasNext()) {
                    val element = mountsIterator.next()
                    val mount: DiskMountState = element as DiskMountState
                    // Both values are lowercased, so "TMPFS" or "/RUN/user" are filtered the same
                    // as their lowercase forms.
                    val fsType: String = mount.fsType.lowercase(Locale.getDefault())
                    val mountPoint: String = mount.target.lowercase(Locale.getDefault())
                    // Skip virtual filesystems and runtime/shared-memory mount points
                    if (!listOf<String>("tmpfs", "devtmpfs", "overlay", "squashfs", "proc", "sysfs", "efivarfs").contains(fsType)) {
                        // Drops "/run" itself and everything under it; "/running" is kept because
                        // only the "/run/" prefix matches.
                        if (!mountPoint.startsWith("/run/")) {
                            if (!mountPoint.equals("/run")) {
                                if (!mountPoint.equals("/dev/shm")) {
                                    filteredMounts.add(element)
                                }
                            }
                        }
                    }
                }
                // isSystemMount splits filteredMounts in two: false goes to persistentMounts, true
                // to runtimeMounts.
                val persistentMounts = ArrayList<Any?>()
                val persistentIterator = filteredMounts.iterator()
                while (persistentIterator.hasNext()) {
                    val element = persistentIterator.next()
                    val mount = element as DiskMountState
                    if (!isSystemMount(mount)) {
                        persistentMounts.add(element)
                    }
                }
                val runtimeMounts = ArrayList<Any?>()
                val runtimeIterator = filteredMounts.iterator()
                while (runtimeIterator.hasNext()) {
                    val element = runtimeIterator.next()
                    val mount = element as DiskMountState
                    if (isSystemMount(mount)) {
                        runtimeMounts.add(element)
                    }
                }
                // Receives the filtered list together with both partitions built from it.
                scope.item(content = composableLambdaInstance(1625663, true, MountsSectionContent(model, filteredMounts, persistentMounts, runtimeMounts, target, 1)))
            }
        }
    }
}

/**
 * The resource page's list (resourceCard): header, snapshot state, the section's entries, then the
 * CPU (NODE) or RAM (CONTAINER) breakdown or the disk's mounts (DISK).
 */
fun LazyListScope.resourceSections(
    mode: ActionsHost,
    model: ResourceDetailState,
    target: ServerState,
    section: String,
    onBack: () -> Unit,
    expanded: MutableState<Any?>,
    refreshing: MutableState<Any?>,
    onRefresh: () -> Unit,
) {
    val entries = ArrayList<Any?>(
        when (mode) {
            ActionsHost.NODE -> model.cpu.topProcesses
            ActionsHost.CONTAINER -> model.memory.topProcesses
            ActionsHost.DISK -> model.disk.mounts
        },
    )
    // Sizes come as text in MiB (parseSize); the entries' total is shown in bytes.
    val totalMib = when (mode) {
        ActionsHost.NODE -> 0.0
        ActionsHost.CONTAINER -> parseSize(model.memory.totalMemory)
        ActionsHost.DISK -> parseSize(model.disk.physicalTotal)
    }
    MountListContent(mode, model, target, section, onBack, entries, (totalMib * 1024 * 1024).toLong(), expanded, refreshing, onRefresh)(this)
}

/** Adds an item drawn by a composable lambda instance, as MountListContent builds its sections. */
fun LazyListScope.item(content: ComposableLambda) = item { content(this, currentComposer, 0) }

/** Runtime mounts: those the system attaches from elsewhere (network shares), listed apart from the disks. */
fun isSystemMount(mount: DiskMountState): Boolean = isNetworkVolume(mount)

/**
 * A section's body in the form composableLambdaInstance calls its block: a plain three-argument
 * function (item scope, composer, changed) that runs the composable body.
 */
@Suppress("CAST_NEVER_SUCCEEDS")
private fun sectionBlock(body: @Composable LazyItemScope.() -> Unit): (LazyItemScope, Composer, Int) -> Unit {
    val lambda = body as ComposableLambda
    return { scope, composer, changed -> lambda(scope, composer, changed) }
}

/** The page header: "NAME • SECTION" over the address and group; [index] is its place in the list. */
fun ServerSectionContent(server: ServerState, section: String, onBack: () -> Unit, index: Int): (LazyItemScope, Composer, Int) -> Unit = sectionBlock {
    AnimatedEntry(index, 35L) {
        ScreenHeader(server.name.uppercase(Locale.ROOT) + " • " + section, server.address + " • " + server.group, onBack)
    }
}

/** The snapshot's state and freshness; [index] is its place in the list. */
fun DetailSectionContent(index: Int, model: ResourceDetailState): (LazyItemScope, Composer, Int) -> Unit = sectionBlock {
    AnimatedEntry(index, 35L) {
        Column {
            InfoRow("СОСТОЯНИЕ", model.health.ifBlank { "нет данных" }, healthColor(model.health))
            InfoRow(StatusTheme.formatMode(model.freshness.mode), model.freshness.label.ifBlank { "снимок без отметки времени" })
        }
    }
}

/**
 * The section's entries in one line (count and total size); a tap on it lists their names.
 * "Обновить" asks for a fresh snapshot; while [pending] holds true the button waits.
 */
fun GroupSectionContent(
    section: String,
    entries: ArrayList<Any?>,
    sizeBytes: Long,
    expanded: MutableState<Any?>,
    pending: MutableState<Any?>,
): (LazyItemScope, Composer, Int) -> Unit = sectionBlock {
    Column {
        Row(Modifier.fillMaxWidth().clickable { expanded.value = expanded.value != true }) {
            InfoRow(section, listOf("записей: ${entries.size}", formatBytes(sizeBytes)).filter { it.isNotBlank() }.joinToString(" · "))
        }
        if (expanded.value == true) {
            entries.forEach { entry ->
                when (entry) {
                    is ProcessStatState -> PlainText("${entry.pid} ${entry.user} ${entry.command}")
                    is DiskMountState -> PlainText("${entry.target} (${entry.fsType}) ← ${entry.source}")
                }
            }
        }
        RefreshButton({ pending.value = true }, if (pending.value == true) "Обновляем…" else null)
    }
}

/** The CPU breakdown (NODE): detail before server, as in ResourceUsageContent. */
fun ActionsSectionContent(model: ResourceDetailState, target: ServerState, onRefresh: () -> Unit): (LazyItemScope, Composer, Int) -> Unit {
    val content = ResourceUsageContent(model, target, onRefresh)
    return sectionBlock { content() }
}

/** The RAM breakdown (CONTAINER): server before detail, as in ResourceUsageContent. */
fun ActionsSectionContent(target: ServerState, model: ResourceDetailState, onRefresh: () -> Unit): (LazyItemScope, Composer, Int) -> Unit {
    val content = ResourceUsageContent(target, model, onRefresh)
    return sectionBlock { content() }
}

/** The disk's mounts: the totals, then the persistent ones and the runtime (network) ones (DiskOverview). */
fun MountsSectionContent(
    model: ResourceDetailState,
    mounts: ArrayList<Any?>,
    persistent: ArrayList<Any?>,
    runtime: ArrayList<Any?>,
    server: ServerState,
    index: Int,
): (LazyItemScope, Composer, Int) -> Unit = sectionBlock {
    AnimatedEntry(index, 35L) {
        DiskOverview(
            StorageReport(StorageTotals(model.disk.physicalTotal)),
            ArrayList(mounts.filterIsInstance<Volume>()),
            ArrayList(persistent.filterIsInstance<Volume>()),
            ArrayList(runtime.filterIsInstance<Volume>()),
            server,
        )
    }
}
