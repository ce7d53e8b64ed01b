package unnamed;

/**
 * The host of the phone verification screens: it requests the code for a number, checks the
 * code the user enters, sends the code again, and goes back to the number screen.
 */
public interface PhoneVerificationListener {

    /**
     * A valid full number ("+" and digits) was entered; info keeps the fields as typed.
     */
    void onPhoneNumberEntered(String phoneNumber, PhoneNumberInfo info);

    void onOtpSubmitted(String otp);

    void resendOtp(String phoneNumber);

    void onResetVerification();
}
