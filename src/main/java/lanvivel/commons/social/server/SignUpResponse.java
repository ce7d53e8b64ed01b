package lanvivel.commons.social.server;

import lanvivel.commons.model.server.UserDataModel;

/**
 * The server's answer to a sign-up or profile edit: the user as stored, and the user's address.
 */
public class SignUpResponse {
    private UserDataModel userData;
    private String address;

    public UserDataModel getUserData() {
        return userData;
    }

    public String getAddress() {
        return address;
    }
}
