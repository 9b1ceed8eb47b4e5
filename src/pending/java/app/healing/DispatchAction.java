package app.healing;

import com.fennemex.android.MainActivity;
import core.Empty;
import functions.Action;
import functions.Action2;
import state.IntState;

/**
 * The payload's type depends on kind. A mismatched payload throws ClassCastException at invoke
 * time.
 */
public final class DispatchAction implements Action {

    public final int kind;

    public final Object payload;

    public DispatchAction(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        Empty result = Empty.VALUE;
        Object obj = this.payload;
        switch (this.kind) {
            case 0:
                IntState counter = (IntState) obj;
                counter.setInt(counter.getInt() + 1);
                break;
            case 1:
                ((DetailActionItem) obj).onClick.invoke();
                break;
            case 2:
                int count = MainActivity.instanceCount;
                ((MainActivity) obj).dialogState.setValue(null);
                break;
            default:
                ((Action2) obj).invoke(null, null);
                break;
        }
        return result;
    }
}
