/*
 * Calls the stored callback with the stored text when invoked. The variant is kept, but each
 * branch (0, 1 and any other value) makes that same call, so the result does not depend on it.
 */
package app.healing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class TextCallbackAction implements Function0<Unit> {
    public final int variant;
    public final String text;
    public final Function1<String, Unit> callback;

    public TextCallbackAction(int n, String string, Function1<String, Unit> function1) {
        this.variant = n;
        this.text = string;
        this.callback = function1;
    }

    @Override
    public final Unit invoke() {
        int n = this.variant;
        if (n != 0) {
            if (n != 1) {
                this.callback.invoke(this.text);
                return Unit.INSTANCE;
            }
            this.callback.invoke(this.text);
            return Unit.INSTANCE;
        }
        this.callback.invoke(this.text);
        return Unit.INSTANCE;
    }
}
