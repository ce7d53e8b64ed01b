package lanvivel.commons.inbox.model;

/**
 * One inbox message, kept as JSON in the inbox store: its text and title, its kind, the user it
 * concerns (nominee, or the nominator, inviter or invitee) and its time (epoch ms).
 */
public class InboxMessageModel {
    private String message;
    private CloveInboxMessageTypes type;
    private String nomineeId;
    private String fromUserId;
    private String extra;
    private String title;
    private long dateTime;

    public InboxMessageModel(String message, CloveInboxMessageTypes type, String nomineeId, String fromUserId,
                             String extra, String title, long dateTime) {
        this.message = message;
        this.type = type;
        this.nomineeId = nomineeId;
        this.fromUserId = fromUserId;
        this.extra = extra;
        this.title = title;
        this.dateTime = dateTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public CloveInboxMessageTypes getType() {
        return type;
    }

    public void setType(CloveInboxMessageTypes type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public long getDateTime() {
        return dateTime;
    }
}
