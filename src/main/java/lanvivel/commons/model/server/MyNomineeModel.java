package lanvivel.commons.model.server;

import java.io.Serializable;

/**
 * A guardian this user named: the guardian's profile.
 */
public class MyNomineeModel implements Serializable {
    private UserDataModel userDetails;

    public UserDataModel getUserDetails() {
        return userDetails;
    }
}
