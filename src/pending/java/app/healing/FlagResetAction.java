package app.healing;

/**
 * Holds two states and a variant. Any variant other than 1 always sets the flag and clears the
 * message.
 */
public final class FlagResetAction implements D2.a_2 {
    public final int variant;
    public final S.c0_2 flag;
    public final S.c0_2 message;

    public FlagResetAction(S.c0_2 mutableState, S.c0_2 mutableState2, int n) {
        this.variant = n;
        this.flag = mutableState;
        this.message = mutableState2;
    }

    @Override
    public final Object invoke() {
        // Variant 1 only acts while the flag is still unset
        if (this.variant == 1 && (Boolean) this.flag.getValue()) {
            return q2.n_2.a;
        }
        // Variant 1 reaches this only while the flag is false. A null flag value fails the Boolean
        // unboxing above.
        this.flag.setValue(true);
        this.message.setValue(null);
        return q2.n_2.a;
    }
}
