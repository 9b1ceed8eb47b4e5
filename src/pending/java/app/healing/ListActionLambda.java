/*
 * Redraws a network status section from a captured list. Kind 0 calls ShowSection, and kind 1 or
 * any other kind calls ShowKeyValueGroups. The list is passed as stored, so its contents at invoke
 * time are what get drawn.
 */
package app.healing;

import java.util.ArrayList;

public final class ListActionLambda implements functions.SuspendAction {
    public final int kind;

    public final ArrayList list;
    public final int index;

    public ListActionLambda(ArrayList list, int index, int kind) {
        this.kind = kind;
        this.list = list;
        this.index = index;
    }

    @Override
    public final Object invoke(final Object composer, final Object i) {
        runtime.Composer composer_1 = (runtime.Composer)composer;
        ((Integer)i).intValue();
        switch(this.kind) {
            case 0:
                {
                    // Bit 0 is set on the stored index before updateChangedFlags; for example, 8
                    // becomes 9.
                    int j = index | 1;
                    NetworkStatusViews.ShowSection(list, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j));
                    return lang.Unit.INSTANCE;

                }
            case 1:
                {
                    int j_1 = index | 1;
                    NetworkStatusViews.ShowKeyValueGroups(list, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_1));
                    return lang.Unit.INSTANCE;

                }
            // Catch-all: any kind other than 0 or 1 takes the same path as kind 1.
            default:
                {
                    int j_2 = index | 1;
                    NetworkStatusViews.ShowKeyValueGroups(list, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_2));
                    return lang.Unit.INSTANCE;

                }
        }
    }
}
