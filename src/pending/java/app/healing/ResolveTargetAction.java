/*
 * Picks the incident to act on from the view model: it keeps incidents that are not hidden for the
 * current automation settings and server profile, sorts them, and passes the first to onFound or,
 * when none remain, calls onMissing. The shared counter is incremented once in both outcomes.
 */
package app.healing;

import collections.IterableOps;
import core.Empty;
import functions.Action;
import functions.Action1;
import functions.Action2;
import java.util.ArrayList;
import java.util.Iterator;
import sorting.DividerComparator;
import state.IntState;

public final class ResolveTargetAction implements Action {

    public final AuthViewModel model;

    public final Action2 onFound;

    public final Action1 onMissing;

    public final IntState counter;

    public ResolveTargetAction(Action1 onMissing, Action2 onFound, IntState counter, AuthViewModel model) {
        this.model = model;
        this.onFound = onFound;
        this.onMissing = onMissing;
        this.counter = counter;
    }

    @Override
    public final Object invoke() {
        AuthViewModel authViewModel = this.model;
        Iterable iterable = authViewModel.incidents;
        ArrayList visibleIncidents = new ArrayList();
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            IncidentState incidentState = (IncidentState) next;
            ServerProfile serverProfile = authViewModel.profile;
            // Hidden incidents are dropped before sorting, so a list of only hidden incidents
            // leads to onMissing just like an empty one.
            if (!AppActionsKt.isHidden(incidentState, authViewModel.automation, serverProfile)) {
                visibleIncidents.add(next);
            }
        }
        // Kind 0 orders incidents whose status is Открыт ahead of the rest.
        ItemOrderComparator itemOrderComparator = new ItemOrderComparator(0);
        DividerComparator labelSortKey = new DividerComparator(2, itemOrderComparator);
        IncidentState target = (IncidentState) IterableOps.firstOrNull(IterableOps.sortedWith(visibleIncidents, labelSortKey));
        IntState counterState = this.counter;
        if (target != null) {
            // The counter rises before either callback runs.
            AppActionsKt.writeInt(counterState, counterState.getInt() + 1);
            this.onFound.invoke(authViewModel, target);
        } else {
            AppActionsKt.writeInt(counterState, counterState.getInt() + 1);
            this.onMissing.invoke(authViewModel);
        }
        return Empty.VALUE;
    }
}
