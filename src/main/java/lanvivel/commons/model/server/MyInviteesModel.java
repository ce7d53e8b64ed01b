package lanvivel.commons.model.server;

import java.io.Serializable;

/**
 * A person this user invited to their network: the person's profile.
 */
public class MyInviteesModel implements Serializable {
    private UserDataModel userDetails;

    public UserDataModel getUserDetails() {
        return userDetails;
    }
}
