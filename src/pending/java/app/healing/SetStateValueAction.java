package app.healing;

import D2.Function2;
import N2.CoroutineScope;
import q2.Unit;
import u2.Continuation;
import v2.CoroutineSingletons;
import w2.SuspendLambda;

/**
 * Coroutine body that writes one precomputed OverviewState into a state holder and never suspends.
 */
public final class SetStateValueAction extends SuspendLambda implements Function2 {
    public final OverviewState value;
    public final S.c0_2 stateHolder;

    public SetStateValueAction(OverviewState overviewState, S.c0_2 valueHolder, Continuation continuation) {
        super(2, continuation);
        this.value = overviewState;
        this.stateHolder = valueHolder;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The scope argument is ignored, so every run writes the value captured when this action
        // was built.
        return new SetStateValueAction(this.value, this.stateHolder, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // invoke always returns Unit, whatever invokeSuspend returns.
        SetStateValueAction setStateValueAction = (SetStateValueAction) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        setStateValueAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        U0.q_2.K(obj);
        this.stateHolder.setValue(this.value);
        return Unit.INSTANCE;
    }
}
