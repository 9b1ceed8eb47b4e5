/*
 * Zero-argument callback whose effect depends on a fixed index. Indices 0, 1 and 2 clear the
 * shared holder and set the screen's section to SERVICES, ACTIONS or POLICY; any other index
 * clears the title and opens the sheet only if the holder holds true. The holder is written as
 * null in the first three branches but read as a Boolean in the default one, so its content has to
 * match the index it is used with.
 */
package app.healing;

import D2.Function0;
import q2.Unit;

public final class ScreenNavigationAction implements Function0 {
    public final int index;
    public final ScreenState viewModel;
    public final S.c0_2 flagState;

    /**
     * The index is the last constructor argument though it is the first field.
     */
    public ScreenNavigationAction(ScreenState screenState, S.c0_2 valueHolder, int i) {
        this.index = i;
        this.viewModel = screenState;
        this.flagState = valueHolder;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0: {
                S.c0_2 valueHolder = this.flagState;
                ScreenState screenState = this.viewModel;
                valueHolder.setValue(null);
                ReportTab reportTab = ReportTab.SERVICES;
                screenState.section.setValue(reportTab);
                return Unit.INSTANCE;
            }
            case 1: {
                S.c0_2 valueHolder2 = this.flagState;
                ScreenState screenState2 = this.viewModel;
                valueHolder2.setValue(null);
                ReportTab reportTab2 = ReportTab.ACTIONS;
                screenState2.section.setValue(reportTab2);
                return Unit.INSTANCE;
            }
            case 2: {
                S.c0_2 valueHolder3 = this.flagState;
                ScreenState screenState3 = this.viewModel;
                valueHolder3.setValue(null);
                ReportTab reportTab3 = ReportTab.POLICY;
                screenState3.section.setValue(reportTab3);
                return Unit.INSTANCE;
            }
            default: {
                ScreenState screenState4 = this.viewModel;
                screenState4.setTitle(null);
                S.c0_2 valueHolder4 = this.flagState;
                if (((Boolean) valueHolder4.getValue()).booleanValue()) {
                    valueHolder4.setValue(Boolean.FALSE);
                    // The flag is set to false before the sheet is shown, so a repeat call with no
                    // new true value leaves the sheet alone.
                    screenState4.setSheetVisible(true);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
