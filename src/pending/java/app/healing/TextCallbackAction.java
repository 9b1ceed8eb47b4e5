package app.healing;

/**
 * Every variant passes the same text to the callback unchanged.
 */
public final class TextCallbackAction implements D2.a_2 {
    public final int variant;
    public final String text;
    public final D2.c_2 callback;

    public TextCallbackAction(int n, String string, D2.c_2 function1) {
        this.variant = n;
        this.text = string;
        this.callback = function1;
    }

    @Override
    public final Object invoke() {
        // Values 0, 1 and any other all reach the same callback call.
        int n = this.variant;
        if (n != 0) {
            if (n != 1) {
                this.callback.invoke(this.text);
                return q2.n_2.a;
            }
            this.callback.invoke(this.text);
            return q2.n_2.a;
        }
        this.callback.invoke(this.text);
        return q2.n_2.a;
    }
}
