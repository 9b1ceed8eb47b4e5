/*
 * Starts the launch flow from inside a coroutine by handing the activity, an action and a state
 * holder to startLaunch. The create method copies the three captured values into a new instance
 * bound to the given continuation. The invoke method builds that instance, runs its body once and
 * returns Unit.
 */
package app.healing;

import com.fennemex.android.MainActivity;

public final class LaunchCoroutine extends coroutineimpl.SuspendLambda implements functions.SuspendAction {
    public final MainActivity activity;

    public final functions.Action action;

    public final runtime.MutableState state;

    /**
     * The completion continuation goes to the superclass with arity 2, matching the
     * scope-and-continuation call shape of invoke.
     */
    public LaunchCoroutine(MainActivity activity, functions.Action action, runtime.MutableState state, coroutines.Continuation completion) {
        super(2, completion);
        this.activity = activity;
        this.action = action;
        this.state = state;
    }

    @Override
    public final coroutines.Continuation create(final Object object, final coroutines.Continuation completion) {
        return new LaunchCoroutine(this.activity, this.action, this.state, completion);
    }

    @Override
    public final Object invoke(final Object p1, final Object p2) {
        // A new instance is created for each call, so state kept on the coroutine object is never
        // shared between runs.
        LaunchCoroutine coroutine = (LaunchCoroutine)this.create((async.CoroutineScope)p1, ((coroutines.Continuation)p2));
        lang.Unit unit = lang.Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(final Object object) {
        intrinsics.CoroutineSingletons suspendCoroutineUninterceptedOrReturn = intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        // The resume value is checked before startLaunch, so a failed result never reaches the
        // activity.
        util.ComposeModifiers.throwOnFailure(object);
        ApiHelpersKt.startLaunch(this.activity, this.action, this.state);
        return lang.Unit.INSTANCE;
    }
}
