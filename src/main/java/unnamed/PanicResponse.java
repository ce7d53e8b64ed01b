package unnamed;

/**
 * The server's answer to getalllocation as the second-level panic screen reads it: "OK" with the
 * person's location, or "ERROR" with a message (e.g. that the panic is no longer active).
 */
public class PanicResponse {
    private String status;
    private String message;
    private PanicLocation location;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public PanicLocation getLocation() {
        return location;
    }
}
