/*
 * Replays setToggle with a captured modifier, alpha, enabled flag and two masks whenever it is
 * invoked with a composer. The alpha and enabled values are fixed at construction, so a new
 * instance is needed to change them.
 */
package app.healing;

public final class ToggleActionLambda implements functions.SuspendAction {
    public final modifiers.Modifier2 state;
    public final float alpha;
    public final boolean enabled;
    public final int index;
    public final int flags;

    public ToggleActionLambda(modifiers.Modifier2 state, float alpha, boolean enabled, int index, int flags) {
        this.state = state;
        this.alpha = alpha;
        this.enabled = enabled;
        this.index = index;
        this.flags = flags;
    }

    @Override
    public final Object invoke(final Object composer, final Object i) {
        runtime.Composer composer_1 = (runtime.Composer)composer;
        ((Integer)i).intValue();
        // Bit 0 is set on index, so 2 becomes 3, before updateChangedFlags. The flags field goes
        // through unchanged as the final argument.
        int j = index | 1;
        ApiHelpersKt.setToggle(state, alpha, enabled, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j), flags);
        return lang.Unit.INSTANCE;
    }
}
