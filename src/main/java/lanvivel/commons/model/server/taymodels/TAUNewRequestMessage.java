package lanvivel.commons.model.server.taymodels;

import lanvivel.commons.inbox.model.CloveCMGenericMessage;

/**
 * Payload of TAU_NEW_REQUEST_MESSAGE: someone asks to connect.
 */
public class TAUNewRequestMessage extends CloveCMGenericMessage {
}
