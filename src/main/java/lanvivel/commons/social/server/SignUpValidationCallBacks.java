package lanvivel.commons.social.server;

/**
 * Told how a sign-up or profile edit goes: progress shown or hidden, then success or an error.
 */
public interface SignUpValidationCallBacks {

    void showProgress(boolean show);

    void onSignUpSuccess(SignUpType type, SignUpResponse response);

    /**
     * The message is the server's, or "" when there is none.
     */
    void onSignUpError(SignUpType type, String message);
}
