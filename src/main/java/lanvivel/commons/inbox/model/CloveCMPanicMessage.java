package lanvivel.commons.inbox.model;

/**
 * Payload of PANIC_ALERT_MESSAGE and PANIC_ALERT_MESSAGE_FOR_SECOND_LEVEL: who raised a panic,
 * where, and its code. firstLevelFlag is 1 for a first-level alert.
 */
public class CloveCMPanicMessage {
    private String userId;
    private String userName;
    private String latitude;
    private String longitude;
    private String address;
    private String panicCode;
    private int firstLevelFlag;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getPanicCode() {
        return panicCode;
    }

    public int getFirstLevelFlag() {
        return firstLevelFlag;
    }
}
