package lanvivel.commons.model.server.fitnessmodel;

import lanvivel.commons.inbox.model.CloveCMGenericMessage;

/**
 * Payload of FITNESSBUDDY_CHEER_MESSAGE: a buddy cheered this user on.
 */
public class FitnessCMCheerCloverMessage extends CloveCMGenericMessage {
    private String senderId;
    private String cheerType;

    public String getSenderId() {
        return senderId;
    }

    public String getCheerType() {
        return cheerType;
    }
}
