/*
 * Receives accept or reject taps on nomination and invite messages, with the message and its list
 * position.
 */
package unnamed;

import lanvivel.commons.inbox.model.InboxMessageModel;

public interface InboxActionListener {
    void onNomineeResponse(boolean isAccepted, InboxMessageModel message, int pos);

    void onInviteResponse(boolean isAccepted, InboxMessageModel message, int pos);
}
