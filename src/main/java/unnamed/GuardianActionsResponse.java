package unnamed;

import java.util.List;

/**
 * The server's answer to getActionsByGuardians: what the guardians have done for the panic.
 */
public class GuardianActionsResponse {
    private String status;
    private List<GuardianActionItem> actions;

    public String getStatus() {
        return status;
    }

    public List<GuardianActionItem> getActions() {
        return actions;
    }
}
