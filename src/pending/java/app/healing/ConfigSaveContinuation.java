/*
 * Stores the value given to invokeSuspend and sets the top bit of stateFlags. It then calls
 * AppActionsKt.saveConfig with two null arguments and this object as the last argument.
 */
package app.healing;

public final class ConfigSaveContinuation extends w2.c_2 {
    public AuthViewModel uiState;
    public Object value;
    public int stateFlags;

    public ConfigSaveContinuation(u2.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.value = object;
        this.stateFlags |= Integer.MIN_VALUE;
        return AppActionsKt.saveConfig(null, null, this);
    }
}
