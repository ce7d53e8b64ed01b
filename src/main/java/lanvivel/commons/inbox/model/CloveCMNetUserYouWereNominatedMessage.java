package lanvivel.commons.inbox.model;

/**
 * Payload of YOU_WERE_NOMINATED_REMOVED_MESSAGE: another user nominated this user as guardian, or
 * removed the nomination.
 */
public class CloveCMNetUserYouWereNominatedMessage extends CloveCMGenericMessage {
    private String userId;
    private NominatedStatus status;

    public String getUserId() {
        return userId;
    }

    public NominatedStatus getStatus() {
        return status;
    }
}
