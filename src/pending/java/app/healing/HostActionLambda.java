/*
 * Captures everything needed to redraw one action row: a name, a label, confirm and cancel
 * actions, a modifier and two integer masks. Invoking it with a composer replays renderActionRow
 * with exactly those values.
 */
package app.healing;

public final class HostActionLambda implements functions.SuspendAction {
    public final String name;
    public final functions.Action onConfirm;
    public final String label;
    public final functions.Action onCancel;
    public final modifiers.Modifier2 state;
    public final int flags;
    public final int index;

    public HostActionLambda(String name, functions.Action onConfirm, String label, functions.Action onCancel, modifiers.Modifier2 state, int flags, int index) {
        this.name = name;
        this.onConfirm = onConfirm;
        this.label = label;
        this.onCancel = onCancel;
        this.state = state;
        this.flags = flags;
        this.index = index;
    }

    @Override
    public final Object invoke(final Object composer, final Object i) {
        runtime.Composer composer_1 = (runtime.Composer)composer;
        ((Integer)i).intValue();
        // Here it is flags that gets bit 0 set and goes through updateChangedFlags, while index is
        // passed unchanged as the last argument. For example, flags 2 becomes 3.
        int j = flags | 1;
        ApiHelpersKt.renderActionRow(name, onConfirm, label, onCancel, state, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j), index);
        return lang.Unit.INSTANCE;
    }
}
