/*
 * Handles one back press by closing the topmost open layer of a ScreenState and nothing else. The
 * confirm, sheet, details, alert, selection and query conditions are captured as fields when the
 * action is built, while busy, loading, confirm-open and the pending title are read live at invoke
 * time. The checks run in a fixed priority order, so each press peels off exactly one layer and
 * the next press handles the next.
 */
package app.healing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import androidx.compose.runtime.MutableState;

public final class BackNavigationAction implements Function0<Unit> {

    public final boolean isDialogOpen;

    public final ScreenState screen;

    public final boolean closeConfirm;

    public final boolean closeSheet;

    public final boolean closeDetails;

    public final boolean closeAlert;

    public final ActionsHost selectedItem;

    public final String query;

    public final AdminScreen section;

    public final MutableState<Boolean> confirmOpen;

    public final MutableState<String> pendingText;

    public BackNavigationAction(boolean isDialogOpen, ScreenState screen, boolean closeConfirm, boolean closeSheet, boolean closeDetails, boolean closeAlert, ActionsHost selectedItem, String query, AdminScreen section, MutableState<Boolean> confirmOpen, MutableState<String> pendingText) {
        this.isDialogOpen = isDialogOpen;
        this.screen = screen;
        this.closeConfirm = closeConfirm;
        this.closeSheet = closeSheet;
        this.closeDetails = closeDetails;
        this.closeAlert = closeAlert;
        this.selectedItem = selectedItem;
        this.query = query;
        this.section = section;
        this.confirmOpen = confirmOpen;
        this.pendingText = pendingText;
    }

    @Override
    public final Unit invoke() {
        ScreenState screenState = this.screen;
        // Highest priority: the open detail layer is dismissed by hiding progress and clearing
        // both detail strings, leaving isLoading untouched.
        if (this.isDialogOpen) {
            screenState.setProgressVisible(false);
            screenState.setDetails(null);
            screenState.setDetailText(null);
        } else {
            MutableState<Boolean> busy = screenState.isBusy;
            // Busy and loading are checked before the captured flags; for example with busy true
            // and closeConfirm true, this press only clears busy and the confirm stays visible.
            if (((Boolean) busy.getValue()).booleanValue()) {
                busy.setValue(Boolean.FALSE);
            } else {
                MutableState<Boolean> loading = screenState.isLoading;
                if (((Boolean) loading.getValue()).booleanValue()) {
                    loading.setValue(Boolean.FALSE);
                } else if (this.closeConfirm) {
                    screenState.setConfirmVisible(false);
                } else if (this.closeSheet) {
                    screenState.setSheetVisible(false);
                } else if (this.closeDetails) {
                    // closeDetails maps to the showAlert flag and closeAlert to showDialog.
                    screenState.showAlert.setValue(Boolean.FALSE);
                } else if (this.closeAlert) {
                    screenState.showDialog.setValue(Boolean.FALSE);
                } else if (this.selectedItem != null) {
                    screenState.selectedItem.setValue(null);
                } else if (this.query != null) {
                    screenState.setTitle(null);
                    MutableState<Boolean> confirm = this.confirmOpen;
                    if (((Boolean) confirm.getValue()).booleanValue()) {
                        confirm.setValue(Boolean.FALSE);
                        screenState.setSheetVisible(true);
                    }
                } else {
                    AdminScreen overview = AdminScreen.OVERVIEW;
                    // Away from the overview, back returns to OVERVIEW and moves any pending title
                    // into the title, nulling the pending value so it applies once; on the
                    // overview itself only the message is cleared.
                    if (this.section != overview) {
                        MutableState<String> pending = this.pendingText;
                        String pendingTitle = (String) pending.getValue();
                        screenState.section.setValue(overview);
                        if (pendingTitle != null) {
                            pending.setValue(null);
                            screenState.setTitle(pendingTitle);
                        }
                    } else {
                        screenState.message.setValue(null);
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }
}
