package app.healing

import androidx.compose.foundation.lazy.LazyListScope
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
