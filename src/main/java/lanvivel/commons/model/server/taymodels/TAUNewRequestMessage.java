package lanvivel.commons.model.server.taymodels;

/**
 * Payload of TAU_NEW_REQUEST_MESSAGE: someone asks to connect.
 */
public class TAUNewRequestMessage {
    private String title;
    private String message;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
