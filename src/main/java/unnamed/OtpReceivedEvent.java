package unnamed;

/**
 * Bus event: a verification code arrived by SMS.
 */
public class OtpReceivedEvent {
    private final String otp;

    public OtpReceivedEvent(String otp) {
        this.otp = otp;
    }

    public String getOtp() {
        return otp;
    }
}
