/*
 * Performs one fixed write on a shared ScreenState, chosen by kind, so a screen can hand out
 * simple no-argument callbacks that open or close its layers. Most kinds set a single flag; kind 3
 * resets the detail layer, kind 11 swaps the sheet for the confirm, and kind 13 clears the
 * selection.
 */
package app.healing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ScreenStateUpdater implements Function0<Unit> {

    public final int kind;

    public final ScreenState screen;

    public ScreenStateUpdater(ScreenState screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final Unit invoke() {
        // Kinds pair up as openers and closers: 0/9 for confirm, 1/10 for sheet, 2/7 for alert,
        // 5/4 for busy, 6/8 for loading, and the default opens the dialog that 12 closes.
        switch (this.kind) {
            case 0:
                this.screen.setConfirmVisible(true);
                return Unit.INSTANCE;
            case 1:
                this.screen.setSheetVisible(true);
                return Unit.INSTANCE;
            case 2:
                ScreenState screenState = this.screen;
                screenState.showAlert.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 3:
                ScreenState screenState1 = this.screen;
                // Same reset as the back handler's first branch: hide progress and null both
                // detail strings, leaving isLoading as is.
                screenState1.setProgressVisible(false);
                screenState1.setDetails(null);
                screenState1.setDetailText(null);
                return Unit.INSTANCE;
            case 4:
                ScreenState screenState2 = this.screen;
                screenState2.isBusy.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 5:
                ScreenState screenState3 = this.screen;
                screenState3.isBusy.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 6:
                ScreenState screenState4 = this.screen;
                screenState4.isLoading.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 7:
                ScreenState screenState5 = this.screen;
                screenState5.showAlert.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 8:
                ScreenState screenState6 = this.screen;
                screenState6.isLoading.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 9:
                this.screen.setConfirmVisible(false);
                return Unit.INSTANCE;
            case 10:
                this.screen.setSheetVisible(false);
                return Unit.INSTANCE;
            case 11:
                ScreenState screenState7 = this.screen;
                // The sheet is hidden before confirm is shown, so after this call only the confirm
                // of the pair is visible.
                screenState7.setSheetVisible(false);
                screenState7.setConfirmVisible(true);
                return Unit.INSTANCE;
            case 12:
                ScreenState screenState8 = this.screen;
                screenState8.showDialog.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 13:
                this.screen.selectedItem.setValue(null);
                return Unit.INSTANCE;
            // Any kind other than 0 to 13, including negatives, opens the dialog.
            default:
                ScreenState screenState9 = this.screen;
                screenState9.showDialog.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
        }
    }
}
