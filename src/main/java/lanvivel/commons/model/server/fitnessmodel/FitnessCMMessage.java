package lanvivel.commons.model.server.fitnessmodel;

import lanvivel.commons.inbox.model.CloveCMGenericMessage;

/**
 * Payload of the fitness-buddy push messages: a request or an answer (title and text), or the id
 * of a buddy who left.
 */
public class FitnessCMMessage extends CloveCMGenericMessage {
    private String buddyId;

    public String getBuddyId() {
        return buddyId;
    }
}
