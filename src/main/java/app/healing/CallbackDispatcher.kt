package app.healing

import android.view.MotionEvent
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.fennemex.android.AlertWorker
import java.util.concurrent.ExecutorService

class CallbackDispatcher(
    private val kind: Int,
    private val target: Any,
) : Function1<Any?, Any?> {
    /**
     * The kind is fixed at construction and decides how both target and p1 are cast. A mismatched
     * pair throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? {
        when (kind) {
                0 -> return AlertWorker.isNewIncident(target as Set<String>, p1 as Incident)
                1 -> return AlertWorker.hasPendingPull(target as AlertWorker, p1 as Incident)
                2 -> {
                    p1 as Boolean
                    val callback = target as () -> Unit
                    callback()
                    return Unit
                }
                3 -> {
                    val motion = p1 as MotionEvent
                    // Only the first touch of each gesture increments the counter, so a drag or
                    // tap counts once.
                    if (motion.actionMasked == MotionEvent.ACTION_DOWN) {
                        val state = target as MutableIntState
                        state.intValue = state.intValue + 1
                    }
                    // Returning false leaves the event unconsumed, so it still reaches other
                    // handlers.
                    return false
                }
                4 -> {
                    val id = p1 as String
                    val selected = target as SnapshotStateList<String>
                    // A blank id clears the whole selection. Any other id is toggled: removed if
                    // present, added if not.
                    if (id.isBlank()) selected.clear() else if (id in selected) selected.remove(id) else selected.add(id)
                    return Unit
                }
                5 -> {
                    val scope = p1 as LazyListScope
                    // Rows with an empty server name and no group are skipped.
                    val visible = (target as ListState).items.filter { it.serverName.isNotEmpty() || it.group != null }
                    visible.forEach { scope.item { ListItemLambda(1, it).invoke() } }
                    return Unit
                }
                6 -> {
                    val scope = p1 as LazyListScope
                    val entry = target as FileEntry
                    // Entries with an empty name and null details get no list item.
                    val visible = entry.entries.filter { it.name.isNotEmpty() || it.details != null }
                    visible.forEach { scope.item { EntryItemLambda(it, 1, entry).invoke() } }
                    return Unit
                }
                else -> {
                    p1 as DisposableEffectScope
                    return ExecutorDisposable(9, target as ExecutorService)
                }
            }
    }
}

/** The fleet list (kind 5): the overview's servers, one row each. */
typealias ListState = OverviewState

val OverviewState.items: List<ServerState> get() = servers

/** A server's row in a lazy list (kind 5): its name, with its group when it has one. */
class ListItemLambda(private val kind: Int, private val server: ServerState) {
    @Composable
    operator fun invoke() {
        InfoRow(server.serverName.ifEmpty { "—" }, server.group.ifBlank { server.health }, healthColor(server.health))
    }
}

/** A named entry with optional details and its own entries (kind 6 lists the entries). */
class FileEntry(val name: String, val details: String?, val entries: List<FileEntry> = emptyList())

/** One entry's row under its parent (kind 6): the name, then the details or the parent's name. */
class EntryItemLambda(private val entry: FileEntry, private val kind: Int, private val parent: FileEntry) {
    @Composable
    operator fun invoke() {
        InfoRow(entry.name.ifEmpty { "—" }, entry.details ?: parent.name)
    }
}

/** What kind 7 returns to a DisposableEffect: leaving the composition shuts the executor down. */
class ExecutorDisposable(private val kind: Int, private val executor: ExecutorService) : DisposableEffectResult {
    override fun dispose() {
        executor.shutdown()
    }
}
