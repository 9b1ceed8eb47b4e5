/*
 * Increments a shared int counter and then passes the stored view model to a one-argument
 * callback, returning the empty value.
 */
package app.healing;

import core.Empty;
import functions.Action;
import functions.Action1;
import state.IntState;

public final class CountedCallbackAction implements Action {

    public final Action1 callback;

    public final AuthViewModel model;

    public final IntState counter;

    public CountedCallbackAction(Action1 callback, AuthViewModel model, IntState counter) {
        this.callback = callback;
        this.model = model;
        this.counter = counter;
    }

    @Override
    public final Object invoke() {
        IntState counterState = this.counter;
        // The counter is written before the callback runs, so if the callback throws the increment
        // has already happened.
        AppActionsKt.writeInt(counterState, counterState.getInt() + 1);
        this.callback.invoke(this.model);
        return Empty.VALUE;
    }
}
