package app.healing;

import state.EqualityPolicy;
import state.SnapshotValue;
import state.States;

/**
 * Observable UI state for one screen. All flags start false, the texts and selection start null,
 * and the section starts at OVERVIEW.
 */
public final class ScreenState {

    public final SnapshotValue message;

    public final SnapshotValue title;

    public final SnapshotValue selectedItem;

    public final SnapshotValue showDialog;

    public final SnapshotValue showProgress;

    public final SnapshotValue showConfirm;

    public final SnapshotValue showSheet;

    public final SnapshotValue showAlert;

    public final SnapshotValue details;

    public final SnapshotValue detailText;

    public final SnapshotValue section;

    public final SnapshotValue isBusy;

    public final SnapshotValue isLoading;

    public ScreenState() {
        // One equality policy is shared by every field, so each state reacts to writes in the same
        // way.
        EqualityPolicy policy = EqualityPolicy.DEFAULT;
        this.message = States.create(null, policy);
        this.title = States.create(null, policy);
        this.selectedItem = States.create(null, policy);
        Boolean hidden = Boolean.FALSE;
        this.showDialog = States.create(hidden, policy);
        this.showProgress = States.create(hidden, policy);
        this.showConfirm = States.create(hidden, policy);
        this.showSheet = States.create(hidden, policy);
        this.showAlert = States.create(hidden, policy);
        this.details = States.create(null, policy);
        this.detailText = States.create(null, policy);
        this.section = States.create(AdminScreen.OVERVIEW, policy);
        this.isBusy = States.create(hidden, policy);
        this.isLoading = States.create(hidden, policy);
    }

    /**
     * Setters box the primitive into a Boolean. Fields without a setter, such as showDialog,
     * isBusy and section, are written directly by callers.
     */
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
}
