package unnamed;

/**
 * Where the person in a panic is.
 */
public class PanicLocation {
    private PanicDetails details;

    public PanicDetails getDetails() {
        return details;
    }
}
