package lanvivel.commons.inbox.model;

/**
 * Payload of YOU_WERE_NOMINATED_REMOVED_MESSAGE: another user nominated this user as guardian, or
 * removed the nomination.
 */
public class CloveCMNetUserYouWereNominatedMessage {
    private String title;
    private String message;
    private String userId;
    private NominatedStatus status;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUserId() {
        return userId;
    }

    public NominatedStatus getStatus() {
        return status;
    }
}
