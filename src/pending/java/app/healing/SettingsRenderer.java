/*
 * Holds the arguments of AppActionsKt.renderSettings and repeats that call from invoke. The first
 * invoke argument is used as the composer, and the value of the second is ignored after unboxing.
 * Both branches of invoke, variant 0 and any other value, make the same call, so variant has no
 * effect on the result.
 */
package app.healing;

public final class SettingsRenderer implements D2.e_2 {
    public final int variant;
    public final D.c0_2 mutexState;
    public final AuthViewModel authState;
    public final ReportSnapshotState settingsState;
    public final D2.a_2 onFirst;
    public final D2.a_2 onSecond;
    public final D2.e_2 callbacks;
    public final D2.c_2 onSelect;
    public final int changed;

    /**
     * The last parameter, n2, is the variant and n is the change flags. The other parameters are
     * stored in the order renderSettings takes them.
     */
    public SettingsRenderer(D.c0_2 scopeState, AuthViewModel authViewModel, ReportSnapshotState reportSnapshotState, D2.a_2 action, D2.a_2 action2, D2.e_2 callback, D2.c_2 function1, int n, int n2) {
        this.variant = n2;
        this.mutexState = scopeState;
        this.authState = authViewModel;
        this.settingsState = reportSnapshotState;
        this.onFirst = action;
        this.onSecond = action2;
        this.callbacks = callback;
        this.onSelect = function1;
        this.changed = n;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        int n = this.variant;
        if (n != 0) {
            S.p_2 composer = (S.p_2) object;
            ((Integer) object2).intValue();
            // changed is sent through S.d_2.a0 with bit 0 set, so 0 becomes 1 and an odd value
            // such as 3 stays unchanged.
            AppActionsKt.renderSettings(this.mutexState, this.authState, this.settingsState, this.onFirst, this.onSecond, this.callbacks, this.onSelect, composer, S.d_2.a0(this.changed | 1));
            return q2.n_2.a;
        }
        S.p_2 composer = (S.p_2) object;
        ((Integer) object2).intValue();
        AppActionsKt.renderSettings(this.mutexState, this.authState, this.settingsState, this.onFirst, this.onSecond, this.callbacks, this.onSelect, composer, S.d_2.a0(this.changed | 1));
        return q2.n_2.a;
    }
}
