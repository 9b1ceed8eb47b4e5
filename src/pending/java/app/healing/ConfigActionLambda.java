/*
 * Replays a config-related composable with the list, the modifier and the two integer masks
 * captured at creation time. Kinds 0 and 1 call applyConfig, and kind 2 or any higher value calls
 * applyConfigAlt. The composer comes from the caller.
 */
package app.healing;

import java.util.List;

public final class ConfigActionLambda implements functions.SuspendAction {
    public final int kind;

    public final List list;
    public final modifiers.Modifier2 state;
    /**
     * The index field feeds the changed-flags slot after bit 0 is set. The separate flags field is
     * passed through untouched as the last argument.
     */
    public final int index;
    public final int flags;

    public ConfigActionLambda(List list, modifiers.Modifier2 state, int index, int flags, int kind) {
        this.kind = kind;
        this.list = list;
        this.state = state;
        this.index = index;
        this.flags = flags;
    }

    @Override
    public final Object invoke(final Object composer, final Object i) {
        runtime.Composer composer_1 = (runtime.Composer)composer;
        ((Integer)i).intValue();
        switch(this.kind) {
            case 0:
                {
                    // Setting bit 0 turns a stored 4 into 5 and leaves a stored 5 as 5. The result
                    // then passes through updateChangedFlags before reaching the target.
                    int j = index | 1;
                    ApiHelpersKt.applyConfig(list, state, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j), flags);
                    return lang.Unit.INSTANCE;

                }
            case 1:
                {
                    int j_1 = index | 1;
                    ApiHelpersKt.applyConfig(list, state, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_1), flags);
                    return lang.Unit.INSTANCE;

                }
            case 2:
                {
                    int j_2 = index | 1;
                    // Same arguments and masks as the branches above. Only the target function
                    // differs.
                    ApiHelpersKt.applyConfigAlt(list, state, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_2), flags);
                    return lang.Unit.INSTANCE;

                }
            default:
                {
                    int j_3 = index | 1;
                    ApiHelpersKt.applyConfigAlt(list, state, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_3), flags);
                    return lang.Unit.INSTANCE;

                }
        }
    }
}
