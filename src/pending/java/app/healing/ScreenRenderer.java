/*
 * Holds the arguments of AppActionsKt.renderScreen so invoke can repeat the call, using the object
 * it receives as the composer. The constructor order matches the call order. changed is sent
 * through S.d_2.a0 with its lowest bit set, so 6 becomes 7. The second invoke argument must be a
 * non-null Integer, since it is unboxed, but its value is not used.
 */
package app.healing;

public final class ScreenRenderer implements D2.e_2 {
    public final D.c0_2 mutexState;
    public final AuthViewModel authState;
    public final ItemsState itemsState;
    public final ActionsHost paths;
    public final D2.a_2 onCancelAll;
    public final D2.a_2 onConfigChanged;
    public final int changed;

    public ScreenRenderer(D.c0_2 scopeState, AuthViewModel authViewModel, ItemsState itemsState, ActionsHost actionsHost, D2.a_2 action, D2.a_2 action2, int n) {
        this.mutexState = scopeState;
        this.authState = authViewModel;
        this.itemsState = itemsState;
        this.paths = actionsHost;
        this.onCancelAll = action;
        this.onConfigChanged = action2;
        this.changed = n;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        S.p_2 composer = (S.p_2) object;
        ((Integer) object2).intValue();
        AppActionsKt.renderScreen(this.mutexState, this.authState, this.itemsState, this.paths, this.onCancelAll, this.onConfigChanged, composer, S.d_2.a0(this.changed | 1));
        return q2.n_2.a;
    }
}
