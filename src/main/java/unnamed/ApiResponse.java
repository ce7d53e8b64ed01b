package unnamed;

/**
 * The server's answer envelope: a status, "OK" or "ERROR", and the data of an OK answer.
 */
public class ApiResponse<T> {
    private String status;
    private T data;

    public String getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }
}
