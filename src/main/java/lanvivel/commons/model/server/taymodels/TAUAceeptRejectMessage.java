package lanvivel.commons.model.server.taymodels;

/**
 * Payload of THINKINGABOUTYOU_ACCEPT_REJECT_MESSAGE: a connection request was answered.
 */
public class TAUAceeptRejectMessage {
    private String title;
    private String message;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
