package lanvivel.commons.inbox.model;

/**
 * Payload of GENERIC_MESSAGE: a title and a text shown as they are. The other payloads that
 * carry a title and a text extend it.
 */
public class CloveCMGenericMessage {
    private String title;
    private String message;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
