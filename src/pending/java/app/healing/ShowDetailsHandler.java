/*
 * Opens the detail layer of a ScreenState from two strings: every kind stores the first argument
 * as details, the second as detailText, then makes progress visible. It is the opening counterpart
 * of ScreenStateUpdater kind 3 and the first branch of BackNavigationAction, which hide progress
 * and null both strings.
 */
package app.healing;

import core.Empty;
import functions.Action2;

public final class ShowDetailsHandler implements Action2 {

    public final int kind;

    public final ScreenState screen;

    public ShowDetailsHandler(ScreenState screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int currentKind = this.kind;
        String details = (String) obj;
        String detailText = (String) obj2;
        switch (currentKind) {
            case 0:
                ScreenState screenState = this.screen;
                screenState.setDetails(details);
                screenState.setDetailText(detailText);
                // The strings are stored before the flag turns true, so the layer becomes visible
                // with its text already set; null arguments are stored as null.
                screenState.setProgressVisible(true);
                return Empty.VALUE;
            case 1:
                ScreenState screenState2 = this.screen;
                screenState2.setDetails(details);
                screenState2.setDetailText(detailText);
                screenState2.setProgressVisible(true);
                return Empty.VALUE;
            case 2:
                ScreenState screenState3 = this.screen;
                screenState3.setDetails(details);
                screenState3.setDetailText(detailText);
                screenState3.setProgressVisible(true);
                return Empty.VALUE;
            default:
                ScreenState screenState4 = this.screen;
                screenState4.setDetails(details);
                screenState4.setDetailText(detailText);
                screenState4.setProgressVisible(true);
                return Empty.VALUE;
        }
    }
}
