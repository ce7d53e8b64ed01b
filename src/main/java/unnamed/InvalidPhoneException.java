package unnamed;

/**
 * Thrown when a phone number cannot be built or validated.
 */
public class InvalidPhoneException extends Exception {
    private final PhoneValidationError error;

    public InvalidPhoneException(PhoneValidationError error) {
        super(error.getMessage());
        this.error = error;
    }

    public String getErrorMessage() {
        return error.getMessage();
    }
}
