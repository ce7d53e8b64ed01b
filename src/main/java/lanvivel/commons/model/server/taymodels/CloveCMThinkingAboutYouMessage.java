package lanvivel.commons.model.server.taymodels;

import lanvivel.commons.inbox.model.CloveCMGenericMessage;

/**
 * Payload of THINKING_ABOUT_YOU and SMILE_BACK: a connection thinks of this user, or smiled back.
 */
public class CloveCMThinkingAboutYouMessage extends CloveCMGenericMessage {
}
