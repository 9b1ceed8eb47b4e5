package app.healing;

/**
 * Holds two states and a variant. Any variant other than 1 always sets the flag and clears the
 * message.
 */
public final class FlagResetAction implements kotlin.jvm.functions.Function0 {
    public final int variant;
    public final androidx.compose.runtime.MutableState flag;
    public final androidx.compose.runtime.MutableState message;

    public FlagResetAction(androidx.compose.runtime.MutableState mutableState, androidx.compose.runtime.MutableState mutableState2, int n) {
        this.variant = n;
        this.flag = mutableState;
        this.message = mutableState2;
    }

    @Override
    public final Object invoke() {
        // Variant 1 only acts while the flag is still unset
        if (this.variant == 1 && (Boolean) this.flag.getValue()) {
            return kotlin.Unit.INSTANCE;
        }
        // Variant 1 reaches this only while the flag is false. A null flag value fails the Boolean
        // unboxing above.
        this.flag.setValue(true);
        this.message.setValue(null);
        return kotlin.Unit.INSTANCE;
    }
}
