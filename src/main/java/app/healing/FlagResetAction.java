/*
 * Sets the flag state to true, then clears the message state to null. Variant 1 skips both steps
 * when the flag is already true; any other variant always performs them.
 */
package app.healing;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class FlagResetAction implements Function0 {
    public final int variant;
    public final MutableState flag;
    public final MutableState message;

    public FlagResetAction(MutableState mutableState, MutableState mutableState2, int n) {
        this.variant = n;
        this.flag = mutableState;
        this.message = mutableState2;
    }

    @Override
    public final Object invoke() {
        // Variant 1 only acts while the flag is still unset
        if (this.variant == 1 && (Boolean) this.flag.getValue()) {
            return Unit.INSTANCE;
        }
        this.flag.setValue(true);
        this.message.setValue(null);
        return Unit.INSTANCE;
    }
}
