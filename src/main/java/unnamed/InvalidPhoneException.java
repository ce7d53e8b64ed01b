package unnamed;

/**
 * Thrown when a phone number cannot be built or validated.
 */
public class InvalidPhoneException extends Exception {

    public InvalidPhoneException(PhoneValidationError error) {
        super(error.getMessage());
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
