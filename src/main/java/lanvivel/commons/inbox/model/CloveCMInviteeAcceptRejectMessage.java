package lanvivel.commons.inbox.model;

/**
 * Payload of INVITEE_ACCEPT_REJECT_MESSAGE: a person this user invited answered.
 */
public class CloveCMInviteeAcceptRejectMessage extends CloveCMGenericMessage {
    private String inviteeId;

    public String getInviteeId() {
        return inviteeId;
    }
}
