/*
 * Jumps from a dialog into another admin section with a search prefilled: closes the dialog,
 * stores the given text as the query, clears the title and switches the section to POLICY for kind
 * 0 or ACTIONS for any other kind.
 */
package app.healing;

import core.Empty;
import functions.Action;
import state.MutableValue;

public final class OpenSectionAction implements Action {

    public final int kind;

    public final String text;

    public final ScreenState screen;

    public final MutableValue isDialogOpen;

    public final MutableValue queryText;

    public OpenSectionAction(String text, ScreenState screen, MutableValue isDialogOpen, MutableValue queryText, int kind) {
        this.kind = kind;
        this.text = text;
        this.screen = screen;
        this.isDialogOpen = isDialogOpen;
        this.queryText = queryText;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                // The query is written before the section changes, so the new section starts with
                // the text already present.
                this.isDialogOpen.setValue(Boolean.FALSE);
                this.queryText.setValue(this.text);
                ScreenState screenState = this.screen;
                screenState.setTitle(null);
                screenState.section.setValue(AdminScreen.POLICY);
                return Empty.VALUE;
            }
            default: {
                this.isDialogOpen.setValue(Boolean.FALSE);
                this.queryText.setValue(this.text);
                ScreenState screenState = this.screen;
                screenState.setTitle(null);
                screenState.section.setValue(AdminScreen.ACTIONS);
                return Empty.VALUE;
            }
        }
    }
}
