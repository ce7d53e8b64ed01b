package unnamed;

/**
 * The server's answer to a request for a verification code. The code itself goes out by SMS, so
 * the app reads nothing from it.
 */
public class PhoneVerificationResponse {
}
