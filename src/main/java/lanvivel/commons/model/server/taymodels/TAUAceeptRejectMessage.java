package lanvivel.commons.model.server.taymodels;

import lanvivel.commons.inbox.model.CloveCMGenericMessage;

/**
 * Payload of THINKINGABOUTYOU_ACCEPT_REJECT_MESSAGE: a connection request was answered.
 */
public class TAUAceeptRejectMessage extends CloveCMGenericMessage {
}
