package app.healing;

import core.Empty;
import functions.Action;
import functions.Action1;

/**
 * Kind 0 sends the check command to the host. Any other kind sends the repair command.
 */
public final class AgentCommandAction implements Action {

    public final int kind;

    public final Action1 agentHost;

    public AgentCommandAction(int kind, Action1 agentHost) {
        this.kind = kind;
        this.agentHost = agentHost;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.agentHost.invoke("agent_check");
                return Empty.VALUE;
            default:
                this.agentHost.invoke("agent_repair");
                return Empty.VALUE;
        }
    }
}
