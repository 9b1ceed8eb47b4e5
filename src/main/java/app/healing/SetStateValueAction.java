/*
 * Coroutine body that stores one fixed OverviewState into a Compose MutableState when it runs, so
 * a state write can be launched from a coroutine scope; create copies the value and holder into a
 * fresh instance for each run.
 */
package app.healing;

import androidx.compose.runtime.MutableState;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class SetStateValueAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final OverviewState value;
    public final MutableState stateHolder;

    public SetStateValueAction(OverviewState overviewState, MutableState valueHolder, Continuation continuation) {
        super(2, continuation);
        this.value = overviewState;
        this.stateHolder = valueHolder;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new SetStateValueAction(this.value, this.stateHolder, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        SetStateValueAction setStateValueAction = (SetStateValueAction) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        setStateValueAction.invokeSuspend(unit);
        // The body completes without suspending, so invoke always returns Unit regardless of what
        // invokeSuspend produced.
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // Writing through MutableState.setValue is what makes Compose readers of this holder
        // recompose with the new value.
        this.stateHolder.setValue(this.value);
        return Unit.INSTANCE;
    }
}
