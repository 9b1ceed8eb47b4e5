/*
 * Runs as a two-argument suspend lambda that calls the captured focus controller once when its
 * index is positive. The create method rebuilds a fresh copy with the same index and controller
 * for each new continuation. The invoke method creates that copy, runs its body once and returns
 * Unit whatever the body returned.
 */
package app.healing;

public final class FocusCoroutine extends coroutineimpl.SuspendLambda implements functions.SuspendAction {
    public final int index;

    public final focus.FocusController focusRequester;

    public FocusCoroutine(int index, focus.FocusController focusRequester, coroutines.Continuation continuation) {
        // The arity 2 passed here matches the scope and continuation that invoke receives.
        super(2, continuation);
        this.index = index;
        this.focusRequester = focusRequester;
    }

    @Override
    public final coroutines.Continuation create(final Object object, final coroutines.Continuation continuation) {
        return new FocusCoroutine(this.index, this.focusRequester, continuation);
    }

    @Override
    public final Object invoke(final Object p1, final Object p2) {
        FocusCoroutine coroutine = (FocusCoroutine)this.create(((async.CoroutineScope)p1), ((coroutines.Continuation)p2));
        lang.Unit unit = lang.Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(final Object object) {
        intrinsics.CoroutineSingletons suspendCoroutineUninterceptedOrReturn = intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        // The incoming result is checked first, so a failure it carries surfaces before focus is
        // touched.
        util.ComposeModifiers.throwOnFailure(object);
        // Zero or a negative index skips the call entirely.
        if(this.index > 0) {
            ((androidx.compose.ui.focus.b_2)this.focusRequester).a(8, true, true);
        }
        return lang.Unit.INSTANCE;
    }
}
