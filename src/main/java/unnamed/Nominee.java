package unnamed;

/**
 * A person in a panic's list: who, their picture, and how far from the person in panic they are
 * and whether they are moving (both worked out on the phone).
 */
public class Nominee {
    private String userId;
    private String userName;
    private String photoUrl;
    private transient float distance;
    private transient String status;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Metres from the person in panic.
     */
    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
