package app.healing;

import core.Empty;
import functions.Action;
import state.MutableValue;

/**
 * Single callback type whose effect on the shared state is chosen by kind. Several kinds write the
 * same value, so each kind number must stay matched to the call site that creates it.
 */
public final class NodeCallbackFactory2 implements Action {

    public final int kind;

    public final MutableValue state;

    public NodeCallbackFactory2(MutableValue state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        // Any kind outside 0..21 falls to the default branch, which toggles a Boolean.
        switch (this.kind) {
            case 0:
                // Kinds 0 and 7 reset to an empty string, while kinds 16 and 18 reset to null.
                // Observers see these as different values.
                this.state.setValue("");
                return Empty.VALUE;
            case 1:
                this.state.setValue(Boolean.FALSE);
                return Empty.VALUE;
            case 2:
                this.state.setValue(Boolean.TRUE);
                return Empty.VALUE;
            case 3:
                this.state.setValue(Boolean.FALSE);
                return Empty.VALUE;
            case 4:
                this.state.setValue(Boolean.FALSE);
                return Empty.VALUE;
            case 5: {
                MutableValue current = this.state;
                // Toggling kinds need the state to already hold a non-null Boolean, or the cast or
                // unboxing throws.
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Empty.VALUE;
            }
            case 6: {
                MutableValue current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Empty.VALUE;
            }
            case 7:
                this.state.setValue("");
                return Empty.VALUE;
            case 8: {
                MutableValue current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Empty.VALUE;
            }
            case 9: {
                MutableValue current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Empty.VALUE;
            }
            case 10:
                this.state.setValue(Boolean.FALSE);
                return Empty.VALUE;
            case 11: {
                MutableValue current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Empty.VALUE;
            }
            case 12:
                this.state.setValue(Boolean.FALSE);
                return Empty.VALUE;
            case 13:
                // Kind 13 stores a fixed user-facing message rather than a flag.
                this.state.setValue("У этого токена нет права подтверждать действия. Подтвердить может владелец флота или токен с ролью подтверждающего.");
                return Empty.VALUE;
            case 14: {
                MutableValue current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Empty.VALUE;
            }
            case 15:
                this.state.setValue(Boolean.FALSE);
                return Empty.VALUE;
            case 16:
                this.state.setValue(null);
                return Empty.VALUE;
            case 17: {
                MutableValue current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Empty.VALUE;
            }
            case 18:
                this.state.setValue(null);
                return Empty.VALUE;
            case 19:
                this.state.setValue(Boolean.TRUE);
                return Empty.VALUE;
            case 20: {
                MutableValue current = this.state;
                // Reads the current AuthState twice and stores a copy with enabled inverted. Only
                // the enabled argument is given among the nullable fields.
                current.setValue(AuthState.copy((AuthState) current.getValue(), null, null, null, null, null, !((AuthState) current.getValue()).enabled, 31));
                return Empty.VALUE;
            }
            case 21: {
                MutableValue current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Empty.VALUE;
            }
            default: {
                MutableValue current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Empty.VALUE;
            }
        }
    }
}
