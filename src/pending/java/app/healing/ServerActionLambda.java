/*
 * Replays one of three server composables with a captured name, address and modifier. Kind 0 calls
 * runServerAction, kind 1 calls runServerAlt, and any other kind calls runServerTail. All three
 * receive the same arguments in the same order, with the index mask passed through
 * updateChangedFlags.
 */
package app.healing;

public final class ServerActionLambda implements functions.SuspendAction {
    public final int kind;

    public final String name;
    public final String address;
    public final modifiers.Modifier2 state;
    public final int index;

    public ServerActionLambda(String name, String address, modifiers.Modifier2 state, int index, int kind) {
        this.kind = kind;
        this.name = name;
        this.address = address;
        this.state = state;
        this.index = index;
    }

    @Override
    public final Object invoke(final Object composer, final Object i) {
        runtime.Composer composer_1 = (runtime.Composer)composer;
        ((Integer)i).intValue();
        switch(this.kind) {
            case 0:
                {
                    // Bit 0 set: an index of 14 becomes 15.
                    int j = index | 1;
                    ApiHelpersKt.runServerAction(name, this.address, state, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j));
                    return lang.Unit.INSTANCE;

                }
            case 1:
                {
                    int j_1 = index | 1;
                    // These locals just re-read the fields, so this branch passes the same values
                    // as the others.
                    String address = this.address;
                    modifiers.Modifier2 state = this.state;
                    ApiHelpersKt.runServerAlt(name, address, state, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_1));
                    return lang.Unit.INSTANCE;

                }
            // Catch-all for kind 2 and any unlisted kind.
            default:
                {
                    int j_2 = index | 1;
                    ApiHelpersKt.runServerTail(name, this.address, state, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_2));
                    return lang.Unit.INSTANCE;

                }
        }
    }
}
