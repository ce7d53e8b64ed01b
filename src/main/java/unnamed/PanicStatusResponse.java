package unnamed;

/**
 * The server's answer to getalllocation: "OK" with the panic's data, or "ERROR" with the error's
 * text (e.g. that the panic is no longer active).
 */
public class PanicStatusResponse {
    private String status;
    private String error;
    private PanicData data;

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public PanicData getData() {
        return data;
    }
}
