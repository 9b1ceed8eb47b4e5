/*
 * Wraps a one-argument action and a captured incident so the pair can be run later as a
 * no-argument function. Every kind value simply applies the action to the stored item and returns
 * Unit.
 */
package app.healing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class RunnableLambda implements Function0 {
    public final int kind;

    public final Function1 action;
    public final IncidentState item;

    public RunnableLambda(Function1 action, IncidentState item, int kind) {
        this.kind = kind;
        this.action = action;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0:
                {
                    // The action receives the same item object on every call. Nothing here copies
                    // or refreshes it between invocations.
                    this.action.invoke(this.item);
                    return Unit.INSTANCE;

                }
            default:
                {
                    this.action.invoke(this.item);
                    return Unit.INSTANCE;

                }
        }
    }
}
