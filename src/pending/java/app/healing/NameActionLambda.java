/*
 * Redraws one of several name-based views from a captured string and mask. Kind 0 shows a header,
 * kind 1 shows a value, and kinds 2 and 3 both draw the network sections. Kind 4 or any other
 * value shows the detail view. Whichever branch runs passes the name unchanged.
 */
package app.healing;

public final class NameActionLambda implements functions.SuspendAction {
    public final int kind;

    public final String name;
    public final int flags;

    public NameActionLambda(String name, int flags, int kind) {
        this.kind = kind;
        this.name = name;
        this.flags = flags;
    }

    @Override
    public final Object invoke(final Object composer, final Object i) {
        runtime.Composer composer_1 = (runtime.Composer)composer;
        ((Integer)i).intValue();
        switch(this.kind) {
            case 0:
                {
                    // The flags field, not a separate index, gets bit 0 set here; for example, 10
                    // becomes 11.
                    int j = flags | 1;
                    ApiHelpersKt.showNameHeader(name, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j));
                    return lang.Unit.INSTANCE;

                }
            case 1:
                {
                    int j_1 = flags | 1;
                    ApiHelpersKt.showNameValue(name, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_1));
                    return lang.Unit.INSTANCE;

                }
            case 2:
                {
                    int j_2 = flags | 1;
                    NetworkStatusViews.ShowNetSections(name, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_2));
                    return lang.Unit.INSTANCE;

                }
            // Same call as kind 2, so either kind yields the network sections view.
            case 3:
                {
                    int j_3 = flags | 1;
                    NetworkStatusViews.ShowNetSections(name, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_3));
                    return lang.Unit.INSTANCE;

                }
            // Reached by kind 4 and any other unlisted kind.
            default:
                {
                    int j_4 = flags | 1;
                    ApiHelpersKt.showNameDetail(name, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_4));
                    return lang.Unit.INSTANCE;

                }
        }
    }
}
