/*
 * Resets a panel selection to the fleet panel and bumps a shared integer counter through
 * setCounter. Every kind value performs the same two steps, so kind does not change behavior.
 */
package app.healing;

public final class FleetResetLambda implements functions.Action {
    public final int kind;

    /**
     * Both state holders are shared with whoever created the lambda. The writes here are how that
     * code sees the reset.
     */
    public final runtime.MutableState selection;
    public final runtime.MutableIntState counter;

    public FleetResetLambda(int kind, runtime.MutableState selection, runtime.MutableIntState counter) {
        this.kind = kind;
        this.selection = selection;
        this.counter = counter;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0:
                {
                    // The selection is written before the counter, so anything reacting to the
                    // counter already sees FLEET.
                    selection.setValue(PanelType.FLEET);
                    // Reads the current value and writes it back plus one. A counter at 41 becomes
                    // 42, and one at Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
                    ApiHelpersKt.setCounter(counter, counter.getIntValue() + 1);
                    return lang.Unit.INSTANCE;

                }
            case 1:
                {
                    selection.setValue(PanelType.FLEET);
                    ApiHelpersKt.setCounter(counter, counter.getIntValue() + 1);
                    return lang.Unit.INSTANCE;

                }
            case 2:
                {
                    selection.setValue(PanelType.FLEET);
                    ApiHelpersKt.setCounter(counter, counter.getIntValue() + 1);
                    return lang.Unit.INSTANCE;

                }
            default:
                {
                    selection.setValue(PanelType.FLEET);
                    ApiHelpersKt.setCounter(counter, counter.getIntValue() + 1);
                    return lang.Unit.INSTANCE;

                }
        }
    }
}
