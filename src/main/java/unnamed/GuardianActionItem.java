package unnamed;

/**
 * One guardian's action for a panic.
 */
public class GuardianActionItem {
    private String userId;
    private String userName;
    private GuardianAction action;
    private String createdAt;

    public String getUserName() {
        return userName;
    }

    public GuardianAction getAction() {
        return action;
    }
}
