/*
 * Increments two shared int counters by one each and asks the repository to refresh. Kinds 0 and 1
 * bump both counters first and refresh last; every other kind refreshes first and bumps the
 * counters afterwards, so the counters still hold their old values while refresh runs there.
 */
package app.healing;

import core.Empty;
import functions.Action;
import state.IntState;

public final class ResetCountersAction implements Action {

    public final int kind;

    public final AuthRepository host;

    public final IntState first;

    public final IntState second;

    public ResetCountersAction(AuthRepository host, IntState first, IntState second, int kind) {
        this.kind = kind;
        this.host = host;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                IntState firstState = this.first;
                // Each counter is read and written through its own setter, one after the other, so
                // the first counter changes before the second.
                CounterKt.setFirst(firstState, firstState.getInt() + 1);
                IntState secondState = this.second;
                CounterKt.setSecond(secondState, secondState.getInt() + 1);
                this.host.refresh();
                return Empty.VALUE;
            case 1:
                IntState firstState2 = this.first;
                CounterKt.setFirst(firstState2, firstState2.getInt() + 1);
                IntState secondState2 = this.second;
                CounterKt.setSecond(secondState2, secondState2.getInt() + 1);
                this.host.refresh();
                return Empty.VALUE;
            default:
                this.host.refresh();
                IntState firstState3 = this.first;
                CounterKt.setFirst(firstState3, firstState3.getInt() + 1);
                IntState secondState3 = this.second;
                CounterKt.setSecond(secondState3, secondState3.getInt() + 1);
                return Empty.VALUE;
        }
    }
}
