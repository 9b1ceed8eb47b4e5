/*
 * Holds the snapshot state for the admin screen: a message, a title, a selected item, five
 * visibility flags, two detail strings, the current section, busy and loading flags and a server
 * name. Action classes read and write these fields directly or through the setters, and
 * composables reading them recompose on each change. clear and close reset groups of flags
 * together so callers need not touch each one.
 */
package app.healing;

import androidx.compose.runtime.SnapshotMutationPolicy;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

public final class ScreenState {

    public final MutableState<String> message;

    public final MutableState<String> title;

    public final MutableState<Object> selectedItem;

    public final MutableState<Boolean> showDialog;

    public final MutableState<Boolean> showProgress;

    public final MutableState<Boolean> showConfirm;

    public final MutableState<Boolean> showSheet;

    public final MutableState<Boolean> showAlert;

    public final MutableState<String> details;

    public final MutableState<String> detailText;

    public final MutableState<AdminScreen> section;

    public final MutableState<Boolean> isBusy;

    public final MutableState<Boolean> isLoading;

    /** The name of the selected server, or null on the fleet overview. */
    public final MutableState<String> server;

    public ScreenState() {
        // One structural-equality policy is shared by every state, so writing a value equal to the
        // current one does not count as a change.
        SnapshotMutationPolicy policy = SnapshotStateKt.structuralEqualityPolicy();
        this.message = SnapshotStateKt.mutableStateOf(null, policy);
        this.title = SnapshotStateKt.mutableStateOf(null, policy);
        this.selectedItem = SnapshotStateKt.mutableStateOf(null, policy);
        // Every flag starts false and every text starts null; the section starts on OVERVIEW,
        // which BackNavigationAction treats as the root where back only clears the message.
        Boolean hidden = Boolean.FALSE;
        this.showDialog = SnapshotStateKt.mutableStateOf(hidden, policy);
        this.showProgress = SnapshotStateKt.mutableStateOf(hidden, policy);
        this.showConfirm = SnapshotStateKt.mutableStateOf(hidden, policy);
        this.showSheet = SnapshotStateKt.mutableStateOf(hidden, policy);
        this.showAlert = SnapshotStateKt.mutableStateOf(hidden, policy);
        this.details = SnapshotStateKt.mutableStateOf(null, policy);
        this.detailText = SnapshotStateKt.mutableStateOf(null, policy);
        this.section = SnapshotStateKt.mutableStateOf(AdminScreen.OVERVIEW, policy);
        this.isBusy = SnapshotStateKt.mutableStateOf(hidden, policy);
        this.isLoading = SnapshotStateKt.mutableStateOf(hidden, policy);
        this.server = SnapshotStateKt.mutableStateOf(null, policy);
    }

    public final void setProgressVisible(boolean visible) {
        Boolean value = Boolean.valueOf(visible);
        this.showProgress.setValue(value);
    }

    public final void setSheetVisible(boolean visible) {
        Boolean value = Boolean.valueOf(visible);
        this.showSheet.setValue(value);
    }

    public final void setTitle(String text) {
        this.title.setValue(text);
    }

    public final void setDetails(String text) {
        this.details.setValue(text);
    }

    public final void setDetailText(String text) {
        this.detailText.setValue(text);
    }

    public final void setConfirmVisible(boolean visible) {
        Boolean value = Boolean.valueOf(visible);
        this.showConfirm.setValue(value);
    }

    /** Closes the logs layer (and a log search): its flag, unit and query. */
    public final void clear() {
        // Hides progress before clearing its strings, then drops the loading flag; unlike the back
        // handler's detail branch, this also resets isLoading.
        setProgressVisible(false);
        setDetails(null);
        setDetailText(null);
        this.isLoading.setValue(Boolean.FALSE);
    }

    public final void resetBusy() {
        this.isBusy.setValue(Boolean.FALSE);
    }

    /** Closes the server's timeline, report, graphs and TOP views. */
    public final void close() {
        // Hides confirm, sheet, alert and dialog in one call, leaving selection, section and
        // detail state untouched.
        setConfirmVisible(false);
        setSheetVisible(false);
        this.showAlert.setValue(Boolean.FALSE);
        this.showDialog.setValue(Boolean.FALSE);
    }
}
