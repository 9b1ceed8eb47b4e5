/*
 * Sends one fixed command string to the host callback when invoked: kind 0 sends agent_check and
 * every other kind sends agent_repair.
 */
package app.healing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class AgentCommandAction implements Function0<Unit> {

    public final int kind;

    public final Function1<String, Unit> agentHost;

    public AgentCommandAction(int kind, Function1<String, Unit> agentHost) {
        this.kind = kind;
        this.agentHost = agentHost;
    }

    @Override
    public final Unit invoke() {
        // Only 0 is matched explicitly, so kind 1, 2 or -1 all fall through to the repair command.
        switch (this.kind) {
            case 0:
                this.agentHost.invoke("agent_check");
                return Unit.INSTANCE;
            default:
                this.agentHost.invoke("agent_repair");
                return Unit.INSTANCE;
        }
    }
}
