/*
 * Pointer-input block that wires drag gestures to four handler objects built from its constructor
 * values. Each handler receives its own subset of the same MutableStates and settings, so the
 * handlers affect one another only through those shared states. detectDragGestures suspends while
 * the pointer input is active and dispatches each drag to them.
 */
package app.healing

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StatusRefreshCoroutine(
    val nodeName: String,
    val entries: List<*>,
    val sourceFlow: Q2.e_2,
    val cacheProvider: p0.a_2,
    val pageState: MutableState<*>,
    val loadingState: MutableState<*>,
    val errorState: MutableState<*>,
    val sizeState: MutableState<*>,
    val visibleState: MutableState<*>,
    val settings: y.c_2,
    val threshold: Float,
    val onRetry: Function2<*, *, *>,
    val scale: Float,
    val extras: List<*>
) : suspend (PointerInputScope) -> Unit {

    /**
     * A fresh set of handlers is built each time the block starts. They hold the MutableState
     * objects themselves, so a write by one handler is visible to the others.
     */
    override suspend fun invoke(scope: PointerInputScope) {
        val searchUpdater = SearchStateUpdater(
            this.nodeName,
            this.entries,
            this.sourceFlow,
            this.cacheProvider,
            this.pageState,
            this.loadingState,
            this.errorState,
            this.sizeState,
            this.visibleState,
            this.settings
        )
        val progressCheck = ProgressCheckAction(
            this.sourceFlow,
            this.loadingState,
            this.errorState,
            this.visibleState,
            this.threshold,
            this.onRetry,
            this.cacheProvider,
            this.settings,
            this.nodeName,
            this.sizeState,
            this.pageState
        )
        val clearState = ClearStateAction(
            this.sourceFlow,
            this.nodeName,
            this.sizeState,
            this.errorState,
            this.loadingState,
            this.visibleState,
            this.settings,
            this.pageState
        )
        val scrollHandler = ScrollOffsetHandler(
            this.scale,
            this.threshold,
            this.extras,
            this.visibleState,
            this.sizeState,
            this.loadingState,
            this.errorState
        )
        // A drag begins with onDragStart and reports each movement through onDrag. It ends with
        // either onDragEnd or onDragCancel, so ClearStateAction runs in place of
        // ProgressCheckAction when the gesture is cancelled.
        scope.detectDragGestures(
            onDragStart = searchUpdater,
            onDragEnd = progressCheck,
            onDragCancel = clearState,
            onDrag = scrollHandler
        )
    }
}
