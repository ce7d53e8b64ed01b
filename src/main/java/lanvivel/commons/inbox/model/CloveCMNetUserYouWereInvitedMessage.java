package lanvivel.commons.inbox.model;

/**
 * Payload of YOU_WERE_INVITED_REMOVED_MESSAGE: another user invited this user to their network, or
 * removed the invitation.
 */
public class CloveCMNetUserYouWereInvitedMessage {
    private String title;
    private String message;
    private String userId;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUserId() {
        return userId;
    }
}
