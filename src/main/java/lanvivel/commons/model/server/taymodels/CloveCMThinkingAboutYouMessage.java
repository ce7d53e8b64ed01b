package lanvivel.commons.model.server.taymodels;

/**
 * Payload of THINKING_ABOUT_YOU and SMILE_BACK: a connection thinks of this user, or smiled back.
 */
public class CloveCMThinkingAboutYouMessage {
    private String title;
    private String message;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
