/*
 * Captures the arguments of AppActionsKt.renderLayout, apart from the final three, so invoke can
 * repeat the call. invoke receives the object used as the composer argument and a boxed int. Each
 * value of variant leads to the same renderLayout call with the same arguments, so variant does
 * not change what invoke does. Two flag words are kept: changed gets its lowest bit set, then both
 * go through S.d_2.a0.
 */
package app.healing;

import java.util.Set;

public final class ScreenLayoutRenderer implements D2.e_2 {
    public final int variant;
    public final D.c0_2 mutexState;
    public final AuthViewModel authState;
    public final Set currentState;
    public final D2.a_2 onSubmit;
    public final D2.c_2 onBudgetChanged;
    public final D2.c_2 onPlanningChanged;
    public final D2.e_2 onIncidentChanged;
    public final D2.a_2 onSettingsChanged;
    public final D2.a_2 onSwipeRefresh;
    public final D2.a_2 onRefresh;
    public final AdminScreen datasetName;
    public final D2.a_2 onConfirmChange;
    public final D2.a_2 onPackageChange;
    public final D2.a_2 onRunChange;
    public final D2.a_2 onCancel;
    public final int changed;
    /**
     * Second flag word, passed through S.d_2.a0 with no bit added. For example, a changedExtra of
     * 2 stays 2, while a changed of 2 becomes 3.
     */
    public final int changedExtra;

    /**
     * The last parameter, n3, is the variant, not a flag word. Near the end, action5, action6 and
     * action7 go to onConfirmChange, onPackageChange and onRunChange, adminScreen goes to
     * datasetName, and action8 goes to onCancel. This matches the order renderLayout takes them,
     * with datasetName after onRunChange.
     */
    public ScreenLayoutRenderer(D.c0_2 scopeState, AuthViewModel authViewModel, Set set, D2.a_2 action, D2.c_2 function1, D2.c_2 function12, D2.e_2 function2, D2.a_2 action2, D2.a_2 action3, D2.a_2 action4, D2.a_2 action5, D2.a_2 action6, D2.a_2 action7, AdminScreen adminScreen, D2.a_2 action8, int n, int n2, int n3) {
        this.variant = n3;
        this.mutexState = scopeState;
        this.authState = authViewModel;
        this.currentState = set;
        this.onSubmit = action;
        this.onBudgetChanged = function1;
        this.onPlanningChanged = function12;
        this.onIncidentChanged = function2;
        this.onSettingsChanged = action2;
        this.onSwipeRefresh = action3;
        this.onRefresh = action4;
        this.datasetName = adminScreen;
        this.onConfirmChange = action5;
        this.onPackageChange = action6;
        this.onRunChange = action7;
        this.onCancel = action8;
        this.changed = n;
        this.changedExtra = n2;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        // The default branch and branches 2 and 1 return directly; case 0 breaks out of the switch
        // and reaches the identical call below it.
        switch (this.variant) {
            default: {
                // The second argument is cast to Integer and unboxed, so it must be a non-null
                // Integer, but its value is not used.
                S.p_2 composer = (S.p_2) object;
                ((Integer) object2).intValue();
                AppActionsKt.renderLayout(this.mutexState, this.authState, this.currentState, this.onSubmit, this.onBudgetChanged, this.onPlanningChanged, this.onIncidentChanged, this.onSettingsChanged, this.onSwipeRefresh, this.onRefresh, this.onConfirmChange, this.onPackageChange, this.onRunChange, this.datasetName, this.onCancel, composer, S.d_2.a0(this.changed | 1), S.d_2.a0(this.changedExtra));
                return q2.n_2.a;
            }
            case 2: {
                S.p_2 composer = (S.p_2) object;
                ((Integer) object2).intValue();
                AppActionsKt.renderLayout(this.mutexState, this.authState, this.currentState, this.onSubmit, this.onBudgetChanged, this.onPlanningChanged, this.onIncidentChanged, this.onSettingsChanged, this.onSwipeRefresh, this.onRefresh, this.onConfirmChange, this.onPackageChange, this.onRunChange, this.datasetName, this.onCancel, composer, S.d_2.a0(this.changed | 1), S.d_2.a0(this.changedExtra));
                return q2.n_2.a;
            }
            case 1: {
                S.p_2 composer = (S.p_2) object;
                ((Integer) object2).intValue();
                AppActionsKt.renderLayout(this.mutexState, this.authState, this.currentState, this.onSubmit, this.onBudgetChanged, this.onPlanningChanged, this.onIncidentChanged, this.onSettingsChanged, this.onSwipeRefresh, this.onRefresh, this.onConfirmChange, this.onPackageChange, this.onRunChange, this.datasetName, this.onCancel, composer, S.d_2.a0(this.changed | 1), S.d_2.a0(this.changedExtra));
                return q2.n_2.a;
            }
            case 0:
                break;
        }
        S.p_2 composer = (S.p_2) object;
        ((Integer) object2).intValue();
        // changed gets its lowest bit set before S.d_2.a0, for example 8 becomes 9, and q2.n_2.a
        // is returned.
        AppActionsKt.renderLayout(this.mutexState, this.authState, this.currentState, this.onSubmit, this.onBudgetChanged, this.onPlanningChanged, this.onIncidentChanged, this.onSettingsChanged, this.onSwipeRefresh, this.onRefresh, this.onConfirmChange, this.onPackageChange, this.onRunChange, this.datasetName, this.onCancel, composer, S.d_2.a0(this.changed | 1), S.d_2.a0(this.changedExtra));
        return q2.n_2.a;
    }
}
