/*
 * Stores two untyped values and an integer mask so a composable call can be rebuilt later with a
 * given composer. The kind value decides how payload and extra are cast and which screen or helper
 * function receives them. Kinds 0 through 10 each pick a target, and any other kind goes to
 * showReportEntry. A payload or extra whose type does not match the chosen kind throws
 * ClassCastException when invoked.
 */
package app.healing;

import java.util.List;

public final class DispatchLambda implements functions.SuspendAction {
    public final int kind;

    public final Object payload;
    public final Object extra;
    public final int index;

    /**
     * Builders pass kind before the two values in this form.
     */
    public DispatchLambda(int index, int kind, Object payload, Object extra) {
        this.kind = kind;
        this.payload = payload;
        this.extra = extra;
        this.index = index;
    }

    /**
     * Stores the same four fields as the other constructor, taking extra and payload first. The
     * boolean argument is not kept.
     */
    public DispatchLambda(Object extra, Object payload, int index, int kind, boolean marker) {
        this.kind = kind;
        this.extra = extra;
        this.payload = payload;
        this.index = index;
    }

    @Override
    public final Object invoke(final Object composer, final Object i) {
        runtime.Composer composer_1 = (runtime.Composer)composer;
        ((Integer)i).intValue();
        // Each kind re-invokes a different composable with the captured arguments.
        switch(this.kind) {
            case 0:
                {
                    // Setting bit 0 turns an even mask such as 6 into 7. The result passes through
                    // updateChangedFlags, and every branch below repeats this step.
                    int j = index | 1;
                    ApiHelpersKt.showKeyValue((String)payload, (modifiers.Modifier2)extra, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j));
                    return lang.Unit.INSTANCE;

                }
            case 1:
                {
                    int j_1 = index | 1;
                    // For kind 1 the payload is the content lambda and extra is the modifier, and
                    // the target takes them in the opposite order.
                    lambdas.ComposableLambda content = (lambdas.ComposableLambda)payload;
                    ApiHelpersKt.showHeaderContent((modifiers.Modifier2)extra, content, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_1));
                    return lang.Unit.INSTANCE;

                }
            case 2:
                {
                    int j_2 = index | 1;
                    ApiHelpersKt.showIncidentState((IncidentState)payload, (functions.Action)extra, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_2));
                    return lang.Unit.INSTANCE;

                }
            case 3:
                {
                    int j_3 = index | 1;
                    // Kind 3 reverses the usual order: extra must be the GrepNodeResult and
                    // payload the String.
                    ApiHelpersKt.showGrepNode((GrepNodeResult)extra, (String)payload, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_3));
                    return lang.Unit.INSTANCE;

                }
            case 4:
                {
                    int j_4 = index | 1;
                    // For kind 4, extra must be a List.
                    ApiHelpersKt.showGroupMatches((String)payload, (List)extra, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_4));
                    return lang.Unit.INSTANCE;

                }
            case 5:
                {
                    int j_5 = index | 1;
                    // Kinds 5 and 6 target the bridge screen. The payload is a suspend action for
                    // the scan dialog and an IncidentDeepLink for the content, and extra is the
                    // action in both.
                    HealingBridgeScreen.QrScanDialog((functions.SuspendAction)payload, (functions.Action)extra, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_5));
                    return lang.Unit.INSTANCE;

                }
            case 6:
                {
                    int j_6 = index | 1;
                    HealingBridgeScreen.HealingBridgeContent((IncidentDeepLink)payload, (functions.Action)extra, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_6));
                    return lang.Unit.INSTANCE;

                }
            case 7:
                {
                    int j_7 = index | 1;
                    // Both values must be Strings here, shown as a label and its value.
                    NetworkStatusViews.ShowLabelValue((String)payload, (String)extra, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_7));
                    return lang.Unit.INSTANCE;

                }
            case 8:
                {
                    int j_8 = index | 1;
                    // Kinds 8 and 9 target the push status components. The payload must be a
                    // ScopeState for the section and a ScreenVariant for the pill.
                    PushStatusComponents.ConnectionSection((layout.ScopeState)payload, (modifiers.Modifier2)extra, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_8));
                    return lang.Unit.INSTANCE;

                }
            case 9:
                {
                    int j_9 = index | 1;
                    PushStatusComponents.ConnectionPill((ScreenVariant)payload, (modifiers.Modifier2)extra, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_9));
                    return lang.Unit.INSTANCE;

                }
            case 10:
                {
                    int j_10 = index | 1;
                    ApiHelpersKt.showWorkloadState((WorkloadState)payload, (functions.Action)extra, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_10));
                    return lang.Unit.INSTANCE;

                }
            default:
                {
                    int j_11 = index | 1;
                    // Catch-all branch: kind 11 and any unlisted kind land here, so the payload
                    // must be a ReportIncidentGroup.
                    ApiHelpersKt.showReportEntry((ReportIncidentGroup)payload, (functions.Action)extra, (runtime.Composer)composer_1, runtime.Updater.updateChangedFlags(j_11));
                    return lang.Unit.INSTANCE;

                }
        }
    }
}
