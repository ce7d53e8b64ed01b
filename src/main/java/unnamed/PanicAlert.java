/*
 * Holds one panic alert and is Serializable so it can travel in fragment arguments. The
 * constructor sets every field except secondLevel and mockSession, which start false; secondLevel
 * can be set later.
 */
package unnamed;

import java.io.Serializable;

/**
 * A panic raised by a user, as pushed to the guardians: who, where, when, and which panic.
 */
public class PanicAlert implements Serializable {
    private String userId;
    private String userName;
    /**
     * Coordinates are kept as strings, so callers must parse them to use them as numbers.
     */
    private String latitude;
    private String longitude;
    private String address;
    private boolean firstLevel;
    private long timestamp;
    private String panicCode;
    private boolean secondLevel;
    private boolean mockSession;

    public PanicAlert(String userId, String userName, String latitude, String longitude, String address, boolean firstLevel, long timestamp, String panicCode) {
        this.userId = userId;
        this.userName = userName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.firstLevel = firstLevel;
        this.timestamp = timestamp;
        this.panicCode = panicCode;
    }

    /**
     * The panic is identified by the userId passed to the constructor.
     */
    public String getPanicId() {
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

    public boolean isSecondLevelPanic() {
        return secondLevel;
    }

    /**
     * Marks the alert as second-level after construction, since the constructor sets only the
     * first-level flag.
     */
    public void setSecondLevel(boolean secondLevel) {
        this.secondLevel = secondLevel;
    }

    public boolean isMockSession() {
        return mockSession;
    }
}
