package app.healing;

/**
 * Both kinds pass the captured item to the captured action. The action's result is dropped and
 * Unit is returned.
 */
public final class RunnableLambda implements functions.Action {
    public final int kind;

    public final functions.Function1 action;
    public final IncidentState item;

    public RunnableLambda(functions.Function1 action, IncidentState item, int kind) {
        this.kind = kind;
        this.action = action;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0:
                {
                    this.action.invoke(this.item);
                    return lang.Unit.INSTANCE;

                }
            default:
                {
                    this.action.invoke(this.item);
                    return lang.Unit.INSTANCE;

                }
        }
    }
}
