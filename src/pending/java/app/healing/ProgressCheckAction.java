/*
 * Reads the current and original item indices, decides whether the item moved, marks the operation
 * as running and launches a ScrollContinuation in the given scope. The continuation receives the
 * moved result, both indices, the threshold, move callback, scroll objects and label, plus the
 * index, pending, running and result states. The action itself returns at once without waiting for
 * the launched work.
 */
package app.healing;

import core.Empty;
import functions.Action;
import functions.Action2;
import lists.ScrollListener;
import scope.TaskScope;
import scrolling.ScrollAnimation;
import state.MutableValue;
import tasks.TaskLauncher;

public final class ProgressCheckAction implements Action {

    public final TaskScope scope;

    public final MutableValue currentIndex;

    public final MutableValue originalIndex;

    public final MutableValue isRunning;

    public final float threshold;

    public final Action2 onMove;

    public final ScrollAnimation scrollAnimation;

    public final ScrollListener scrollListener;

    public final String label;

    public final MutableValue pendingState;

    public final MutableValue resultState;

    public ProgressCheckAction(TaskScope scope, MutableValue currentIndex, MutableValue originalIndex, MutableValue isRunning, float threshold, Action2 onMove, ScrollAnimation scrollAnimation, ScrollListener scrollListener, String label, MutableValue pendingState, MutableValue resultState) {
        this.scope = scope;
        this.currentIndex = currentIndex;
        this.originalIndex = originalIndex;
        this.isRunning = isRunning;
        this.threshold = threshold;
        this.onMove = onMove;
        this.scrollAnimation = scrollAnimation;
        this.scrollListener = scrollListener;
        this.label = label;
        this.pendingState = pendingState;
        this.resultState = resultState;
    }

    @Override
    public final Object invoke() {
        MutableValue currentState = this.currentIndex;
        int current = AppActionsKt.readIntState(currentState);
        MutableValue originalState = this.originalIndex;
        int original = ((Number) originalState.getValue()).intValue();
        // The item was moved when both indices are known and differ
        boolean moved = (original == -1 || current == -1 || current == original) ? false : true;
        MutableValue running = this.isRunning;
        // Running is set before the launch, so it is already true when the launched work begins
        // and when this call returns.
        running.setValue(Boolean.TRUE);
        MutableValue result = this.resultState;
        String text = this.label;
        MutableValue pending = this.pendingState;
        TaskLauncher.launch(this.scope, null, null, new ScrollContinuation(moved, original, current, this.threshold, this.onMove, this.scrollAnimation, this.scrollListener, text, currentState, originalState, pending, running, result, null), 3);
        return Empty.VALUE;
    }
}
