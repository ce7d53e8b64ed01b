package unnamed;

/**
 * The server's answer to a request for a verification code: the code itself goes out by SMS.
 */
public class PhoneVerificationResponse {
    private String status;
    private String message;
}
