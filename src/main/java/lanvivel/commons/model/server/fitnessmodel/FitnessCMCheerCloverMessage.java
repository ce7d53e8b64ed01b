package lanvivel.commons.model.server.fitnessmodel;

/**
 * Payload of FITNESSBUDDY_CHEER_MESSAGE: a buddy cheered this user on.
 */
public class FitnessCMCheerCloverMessage {
    private String title;
    private String message;
    private String senderId;
    private String cheerType;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getCheerType() {
        return cheerType;
    }
}
