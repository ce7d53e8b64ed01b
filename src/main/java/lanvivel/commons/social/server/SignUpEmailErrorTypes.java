package lanvivel.commons.social.server;

/**
 * Why the sign-up form was refused before anything went to the server.
 */
public enum SignUpEmailErrorTypes {
    NOT_VALID_NAME,
    NO_IMAGE;

    public static String getErrorMessage(SignUpEmailErrorTypes type) {
        switch (type) {
            case NOT_VALID_NAME:
                return "Please Enter Name";
            default:
                return "Please add a profile picture";
        }
    }
}
