package unnamed;

/**
 * Why a phone number was refused, with the message shown for it.
 */
public enum PhoneValidationError {
    INVALID_PHONE_NO("Invalid phone number");

    private final String message;

    PhoneValidationError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
