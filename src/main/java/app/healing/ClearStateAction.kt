/*
 * Packs two unrelated UI actions into one no-argument callback, chosen by a mode fixed by the
 * public constructor used: mode 0 starts approving the selected incidents, mode 1 ends a row drag
 * and snaps it back. Both constructors erase their states to MutableState<Any?> and store them in
 * shared slots. invoke casts each slot back to the type that constructor put there. Each call
 * writes the UI states synchronously before launching its coroutine in the given scope.
 */
package app.healing

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("UNCHECKED_CAST")
class ClearStateAction private constructor(
    private val mode: Int,
    private val scope: CoroutineScope,
    private val loading: MutableState<Any?>,
    private val busy: MutableState<Any?>,
    private val errorMessage: MutableState<Any?>,
    private val pending: MutableState<Any?>,
    private val payload: Any,
    private val target: Any,
    private val callback: Any,
    // Mode 0: each approval step (done, total, incident) for the progress card.
    private val onProgress: Any? = null,
) : () -> Unit {

    /**
     * Mode 0: items go to payload, selection to target and onDone to callback; pending holds the
     * list's "only selected" flag, which the job may switch off.
     */
    constructor(
        onDone: () -> Unit,
        scope: CoroutineScope,
        loading: MutableState<Boolean>,
        busy: MutableState<Boolean>,
        errorMessage: MutableState<String?>,
        pending: MutableState<UiIncident?>,
        selection: SnapshotStateList<String>,
        items: ArrayList<*>,
        onProgress: (Int, Int, String) -> Unit,
    ) : this(
        0,
        scope,
        loading as MutableState<Any?>,
        busy as MutableState<Any?>,
        errorMessage as MutableState<Any?>,
        pending as MutableState<Any?>,
        items,
        selection,
        onDone,
        onProgress,
    )

    /**
     * Mode 1: the four drag states fill the slots named loading, busy, errorMessage and pending,
     * in that order, so those names do not describe their contents here; key becomes payload, the
     * Animatable target and selectedKey callback.
     */
    constructor(
        scope: CoroutineScope,
        key: String,
        offset: MutableState<Float>,
        draggedIndex: MutableState<Int>,
        hoveredIndex: MutableState<Int>,
        dragging: MutableState<Boolean>,
        animation: Animatable<Float, *>,
        selectedKey: MutableState<String?>,
    ) : this(
        1,
        scope,
        offset as MutableState<Any?>,
        draggedIndex as MutableState<Any?>,
        hoveredIndex as MutableState<Any?>,
        dragging as MutableState<Any?>,
        key,
        animation,
        selectedKey,
    )

    override fun invoke() {
        when (mode) {
            0 -> {
                // Busy is raised and any earlier error cleared before launch, so the job's own
                // reports land on a fresh state.
                loading.value = false
                busy.value = true
                errorMessage.value = null

                scope.launch(
                    block = ApplySelectionJob(
                        payload as ArrayList<*>,
                        target as SnapshotStateList<String>,
                        callback as () -> Unit,
                        errorMessage as MutableState<String?>,
                        busy as MutableState<Boolean>,
                        pending as MutableState<UiIncident?>,
                        onProgress as (Int, Int, String) -> Unit,
                    )
                )
            }

            else -> {
                // Resets the drag: offset 0, no dragged or hovered index (-1), not dragging. Each
                // value must match the type the mode 1 constructor stored (Float, Int, Int,
                // Boolean), because the unchecked casts cannot catch a mismatch.
                loading.value = 0.0f
                busy.value = -1
                errorMessage.value = -1
                pending.value = false

                scope.launch(block = SnapBackJob(target as Animatable<Float, *>))
                val selectedKey = callback as MutableState<String?>
                // The selection is dropped only when it still points at the released row's key; a
                // selection on another row stays.
                if (selectedKey.value == payload as String) {
                    selectedKey.value = null
                }
            }
        }
    }
}

/** Mode 0's pending state: the incident list's "only selected" flag (IncidentsPanel). */
typealias UiIncident = Boolean

/**
 * Mode 0's job: approves the chosen incidents one at a time (bulkGrantPermissionsJob), reporting
 * each step, its failures in errorMessage and the end in busy; an emptied selection turns the
 * "only selected" filter off.
 */
@Suppress("UNCHECKED_CAST")
fun ApplySelectionJob(
    items: ArrayList<*>,
    selection: SnapshotStateList<String>,
    onDone: () -> Unit,
    errorMessage: MutableState<String?>,
    busy: MutableState<Boolean>,
    onlySelected: MutableState<UiIncident?>,
    onProgress: (Int, Int, String) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    bulkGrantPermissionsJob(
        items as List<Pair<ServerState, IncidentState>>,
        selection,
        onDone,
        { errorMessage.value = it },
        { busy.value = it },
        onProgress,
        { if (!it) onlySelected.value = false },
    )
}

/** Mode 1's job: the dragged row jumps back to its place (ScrollResetContinuation). */
fun SnapBackJob(animation: Animatable<Float, *>): suspend CoroutineScope.() -> Unit = {
    ScrollResetContinuation(animation).run()
}
