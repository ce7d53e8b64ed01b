package unnamed;

/**
 * A user on the old panic map, as the server lists them: who, their kind ("NM", "TN", "NR", or
 * the person in panic) and where.
 */
public class PanicUserData {
    private String userId;
    private String panicCode;
    private String latitude;
    private String longitude;
    private String id;
    private String userType;
    private String name;

    public PanicUserData(String userId, String panicCode, String latitude, String longitude, String id, String userType, String name) {
        this.userId = userId;
        this.panicCode = panicCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.id = id;
        this.userType = userType;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getUserType() {
        return userType;
    }
}
