package lanvivel.commons.model.server.fitnessmodel;

/**
 * Payload of the fitness-buddy push messages: a request or an answer (title and text), or the id
 * of a buddy who left.
 */
public class FitnessCMMessage {
    private String title;
    private String message;
    private String buddyId;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getBuddyId() {
        return buddyId;
    }
}
