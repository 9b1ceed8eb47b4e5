/*
 * Applies one fixed update to a single Compose MutableState, chosen by kind: clearing text to an
 * empty string, setting a flag false or true, flipping a Boolean, setting null, writing a fixed
 * message, or toggling the expanded flag inside a BridgeConfig. The state is untyped, so the
 * caller must pair each kind with a state holding the matching value type.
 */
package app.healing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import androidx.compose.runtime.MutableState;

public final class NodeCallbackFactory2 implements Function0<Unit> {

    public final int kind;

    /**
     * Raw MutableState shared with whoever built this action; the type it holds depends on kind.
     */
    public final MutableState state;

    public NodeCallbackFactory2(MutableState state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Unit invoke() {
        // Kinds 5, 6, 8, 9, 11, 14, 17, 21 and every kind above 21 flip the current Boolean; they
        // cast and unbox the value, so a state holding null or a non-Boolean fails there.
        switch (this.kind) {
            case 0:
                // Kinds 0 and 7 reset to an empty string, not null, unlike kinds 16 and 18 which
                // store null.
                this.state.setValue("");
                return Unit.INSTANCE;
            case 1:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 2:
                this.state.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 3:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 4:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 5: {
                MutableState current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Unit.INSTANCE;
            }
            case 6: {
                MutableState current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Unit.INSTANCE;
            }
            case 7:
                this.state.setValue("");
                return Unit.INSTANCE;
            case 8: {
                MutableState current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Unit.INSTANCE;
            }
            case 9: {
                MutableState current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Unit.INSTANCE;
            }
            case 10:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 11: {
                MutableState current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Unit.INSTANCE;
            }
            case 12:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 13:
                // Stores a fixed Russian message stating that the token lacks the right to confirm
                // actions and that the fleet owner or a token with the confirmer role can confirm.
                this.state.setValue("У этого токена нет права подтверждать действия. Подтвердить может владелец флота или токен с ролью подтверждающего.");
                return Unit.INSTANCE;
            case 14: {
                MutableState current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Unit.INSTANCE;
            }
            case 15:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 16:
                // Kinds 16 and 18 clear the state to null.
                this.state.setValue(null);
                return Unit.INSTANCE;
            case 17: {
                MutableState current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Unit.INSTANCE;
            }
            case 18:
                this.state.setValue(null);
                return Unit.INSTANCE;
            case 19:
                this.state.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 20: {
                MutableState current = this.state;
                // Stores a copy of the bridge settings with the settings section expanded or
                // collapsed.
                BridgeConfig config = (BridgeConfig) current.getValue();
                // Only configExpanded changes; url, token and the three input fields are passed
                // through unchanged, so one tap flips the section from expanded to collapsed or
                // back.
                current.setValue(config.copy(config.getUrl(), config.getToken(), config.getRemoteUrlInput(), config.getLocalUrlInput(), config.getApiTokenInput(), !config.getConfigExpanded()));
                return Unit.INSTANCE;
            }
            case 21: {
                MutableState current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Unit.INSTANCE;
            }
            default: {
                MutableState current = this.state;
                current.setValue(!((Boolean) current.getValue()).booleanValue());
                return Unit.INSTANCE;
            }
        }
    }
}
