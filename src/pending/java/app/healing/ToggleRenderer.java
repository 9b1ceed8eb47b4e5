/*
 * Stores an AuthViewModel, four booleans and five objects of types D2.a_2 and D2.c_2. invoke calls
 * AppActionsKt.renderToggle with them in constructor order, followed by the object it receives as
 * composer and the flag word.
 */
package app.healing;

public final class ToggleRenderer implements D2.e_2 {
    public final AuthViewModel onClick;
    /**
     * The four booleans go to renderToggle unchanged as its second to fifth arguments.
     */
    public final boolean onChange;
    public final boolean onConfirm;
    public final boolean onCancel;
    public final boolean onReset;
    public final D2.a_2 pages;
    public final D2.c_2 autoloadEnabled;
    public final D2.a_2 autoloadAllowance;
    public final D2.a_2 state;
    public final D2.a_2 pageSizeError;
    public final int changed;

    public ToggleRenderer(AuthViewModel authViewModel, boolean bl, boolean bl2, boolean bl3, boolean bl4, D2.a_2 action, D2.c_2 function1, D2.a_2 action2, D2.a_2 action3, D2.a_2 action4, int n) {
        this.onClick = authViewModel;
        this.onChange = bl;
        this.onConfirm = bl2;
        this.onCancel = bl3;
        this.onReset = bl4;
        this.pages = action;
        this.autoloadEnabled = function1;
        this.autoloadAllowance = action2;
        this.state = action3;
        this.pageSizeError = action4;
        this.changed = n;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        S.p_2 composer = (S.p_2) object;
        ((Integer) object2).intValue();
        // The second invoke argument must be a non-null Integer because it is unboxed. Only
        // changed reaches renderToggle, with its lowest bit set and then passed through S.d_2.a0.
        AppActionsKt.renderToggle(this.onClick, this.onChange, this.onConfirm, this.onCancel, this.onReset, this.pages, this.autoloadEnabled, this.autoloadAllowance, this.state, this.pageSizeError, composer, S.d_2.a0(this.changed | 1));
        return q2.n_2.a;
    }
}
