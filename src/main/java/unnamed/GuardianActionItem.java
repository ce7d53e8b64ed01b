package unnamed;

/**
 * One guardian's action for a panic.
 */
public class GuardianActionItem {
    private String userName;
    private GuardianAction action;

    public String getUserName() {
        return userName;
    }

    public GuardianAction getAction() {
        return action;
    }
}
