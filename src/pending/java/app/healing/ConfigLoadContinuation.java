/*
 * When invokeSuspend runs, stores the received value in result and sets bit 31 of flags, keeping
 * its lower bits. It then calls AppActionsKt.loadConfig with four null arguments and this object
 * as the last one. The other fields are not written in this class.
 */
package app.healing;

import java.util.List;

public final class ConfigLoadContinuation extends w2.c_2 {
    public Object result;
    public AuthViewModel uiState;
    public ConfigState config;
    public List items;
    public int flags;

    public ConfigLoadContinuation(u2.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        this.flags |= Integer.MIN_VALUE;
        return AppActionsKt.loadConfig(null, null, null, null, this);
    }
}
