/*
 * Runs one of four small side effects chosen by kind, casting the single payload to the type that
 * kind expects: incrementing an int state, firing an item's click callback, clearing the
 * activity's dialog state, or calling a two-argument function with two nulls.
 */
package app.healing;

import com.fennemex.android.MainActivity;
import androidx.compose.runtime.MutableIntState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class DispatchAction implements Function0<Unit> {

    public final int kind;

    public final Object payload;

    public DispatchAction(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Unit invoke() {
        Unit result = Unit.INSTANCE;
        Object obj = this.payload;
        // A payload whose type does not match its kind fails with ClassCastException at the cast.
        switch (this.kind) {
            case 0:
                MutableIntState counter = (MutableIntState) obj;
                counter.setIntValue(counter.getIntValue() + 1);
                break;
            case 1:
                ((DetailActionItem) obj).getOnClick().invoke();
                break;
            case 2:
                int count = MainActivity.instanceCount;
                ((MainActivity) obj).dialogState.setValue(null);
                break;
            default:
                ((Function2) obj).invoke(null, null);
                break;
        }
        return result;
    }
}
