/*
 * Two-argument callback that redraws a divider by calling DividerKt.draw again with the stored
 * modifier, the composer passed in and the stored flags; both kinds do the same.
 */
package app.healing;

import core.Empty;
import functions.Action2;
import modifier.Modifier2;
import state.ComposeContext;
import state.States;

public final class RecomposeHandler implements Action2 {

    public final int kind;

    public final Modifier2 owner;

    public final int flags;

    public RecomposeHandler(Modifier2 modifier, int flags, int kind) {
        this.kind = kind;
        this.owner = modifier;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int currentKind = this.kind;
        // The composer is the first argument; the second must be a non-null Integer, as the cast
        // and getClass call below throw otherwise, and its value is not used.
        ComposeContext composer = (ComposeContext) obj;
        ((Integer) obj2).getClass();
        Modifier2 modifier = this.owner;
        switch (currentKind) {
            case 0: {
                // The lowest bit is set on the stored flags before they are passed through
                // updateChangedFlags.
                int changed = States.updateChangedFlags(this.flags | 1);
                DividerKt.draw(modifier, composer, changed);
                return Empty.VALUE;
            }
            default: {
                int changed = States.updateChangedFlags(this.flags | 1);
                DividerKt.draw(modifier, composer, changed);
                return Empty.VALUE;
            }
        }
    }
}
