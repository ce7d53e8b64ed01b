package lanvivel.commons.model.server.taymodels;

/**
 * The user's "thinking about you" connection: who, their picture, and the connection's status
 * ("Accepted" once the other side agreed).
 */
public class TAUConnectionModel {
    private String name;
    private String profilePicUrl;
    private String status;

    public String getName() {
        return name;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getStatus() {
        return status;
    }
}
