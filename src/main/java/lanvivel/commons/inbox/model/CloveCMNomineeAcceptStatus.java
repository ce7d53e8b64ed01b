package lanvivel.commons.inbox.model;

/**
 * A person's answer to a nomination or a request for help.
 */
public enum CloveCMNomineeAcceptStatus {
    ACCEPT(1),
    REJECT(2);

    private final int value;

    CloveCMNomineeAcceptStatus(int value) {
        this.value = value;
    }

    /**
     * The answer's code on the wire (the server's acceptStatus: 1 accepted, 2 rejected).
     */
    public int getValue() {
        return value;
    }
}
