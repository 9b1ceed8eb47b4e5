/*
 * Replays a node status composable from an untyped payload and a long id. Kind 0 treats the
 * payload as a ProcessStatState for showProcessState. Any other kind treats it as a String for
 * showStatusDetail. The id and the masked index reach the target unchanged either way.
 */
package app.healing;

public final class NodeActionLambda implements functions.SuspendAction {
    public final int kind;

    public final Object payload;
    public final long id;
    public final int index;

    /**
     * The payload's runtime type must match the kind chosen here, or invoke throws
     * ClassCastException.
     */
    public NodeActionLambda(Object payload, long id, int index, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.id = id;
        this.index = index;
    }

    @Override
    public final Object invoke(final Object composer, final Object i) {
        runtime.Composer composer_1 = (runtime.Composer)composer;
        ((Integer)i).intValue();
        switch(this.kind) {
            case 0:
                {
                    // Bit 0 is set on the index, so 12 becomes 13, before updateChangedFlags.
                    int j = index | 1;
                    ApiHelpersKt.showProcessState((ProcessStatState)payload, id, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j));
                    return lang.Unit.INSTANCE;

                }
            default:
                {
                    int j_1 = index | 1;
                    ApiHelpersKt.showStatusDetail((String)payload, id, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_1));
                    return lang.Unit.INSTANCE;

                }
        }
    }
}
