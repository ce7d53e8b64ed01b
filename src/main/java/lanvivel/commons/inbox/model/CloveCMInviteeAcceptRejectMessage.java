package lanvivel.commons.inbox.model;

/**
 * Payload of INVITEE_ACCEPT_REJECT_MESSAGE: a person this user invited answered.
 */
public class CloveCMInviteeAcceptRejectMessage {
    private String title;
    private String message;
    private String inviteeId;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getInviteeId() {
        return inviteeId;
    }
}
