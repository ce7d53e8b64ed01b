package lanvivel.commons.inbox.model;

/**
 * Payload of NOMINEE_ACCEPT_REJECT_MESSAGE: a person this user nominated as guardian accepted or
 * rejected.
 */
public class CloveCMNomineeAcceptRejectMessage extends CloveCMGenericMessage {
    private String nomineeId;
    private CloveCMNomineeAcceptStatus status;

    public String getNomineeId() {
        return nomineeId;
    }

    public CloveCMNomineeAcceptStatus getStatus() {
        return status;
    }
}
