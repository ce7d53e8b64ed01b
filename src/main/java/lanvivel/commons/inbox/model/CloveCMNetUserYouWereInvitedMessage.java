package lanvivel.commons.inbox.model;

/**
 * Payload of YOU_WERE_INVITED_REMOVED_MESSAGE: another user invited this user to their network, or
 * removed the invitation.
 */
public class CloveCMNetUserYouWereInvitedMessage extends CloveCMGenericMessage {
    private String userId;

    public String getUserId() {
        return userId;
    }
}
