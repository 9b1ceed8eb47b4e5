/*
 * Redraws one check item from a captured host, token and enabled flag whenever it is invoked with
 * a composer. There is only one path.
 */
package app.healing;

public final class StringActionLambda implements functions.SuspendAction {
    public final String host;
    public final boolean enabled;
    public final String token;
    public final int flags;

    /**
     * Arguments arrive as flags, host, token, enabled, but ShowCheckItem receives them as host,
     * enabled, token.
     */
    public StringActionLambda(int flags, String host, String token, boolean enabled) {
        this.host = host;
        this.enabled = enabled;
        this.token = token;
        this.flags = flags;
    }

    @Override
    public final Object invoke(final Object composer, final Object i) {
        runtime.Composer composer_1 = (runtime.Composer)composer;
        ((Integer)i).intValue();
        // Bit 0 set on flags, so 6 becomes 7.
        int j = flags | 1;
        NetworkStatusViews.ShowCheckItem(host, enabled, token, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j));
        return lang.Unit.INSTANCE;
    }
}
