package lanvivel.commons.inbox.model;

/**
 * Payload of NOMINEE_ACCEPT_REJECT_MESSAGE: a person this user nominated as guardian accepted or
 * rejected.
 */
public class CloveCMNomineeAcceptRejectMessage {
    private String title;
    private String message;
    private String nomineeId;
    private CloveCMNomineeAcceptStatus status;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getNomineeId() {
        return nomineeId;
    }

    public CloveCMNomineeAcceptStatus getStatus() {
        return status;
    }
}
