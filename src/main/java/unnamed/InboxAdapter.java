/*
 * Binds inbox messages to cards in a RecyclerView and turns taps on accept and reject into
 * InboxActionListener calls. Only nomination and invite messages show the two buttons. Once the
 * listener has handled an answer, the owner calls setNomineeResponse or setInviteResponse with
 * that position. The message then becomes generic with the answer appended, and the list is
 * redrawn, so its buttons are gone. The adapter works on the list it was given, not a copy, so its
 * changes are seen by every holder of that list.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lanvivel.commons.R;
import lanvivel.commons.inbox.model.CloveInboxMessageTypes;
import lanvivel.commons.inbox.model.InboxMessageModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.MessageViewHolder> {

    private final String tag = InboxAdapter.class.getSimpleName();
    ArrayList<InboxMessageModel> messages;
    InboxActionListener listener;

    public InboxAdapter(ArrayList<InboxMessageModel> dataSet, InboxActionListener listener) {
        this.messages = dataSet;
        this.listener = listener;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflated = LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_card_layout, parent, false);
        // The cast needs the card layout's root view to be a LinearLayout; otherwise it throws
        // ClassCastException.
        return new MessageViewHolder((LinearLayout) inflated);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, final int position) {
        final InboxMessageModel message = messages.get(position);
        holder.messageText.setText(message.getMessage());
        // findViewById gives null if the card layout has no title_tv view, so the title is set
        // only when that view exists.
        if (holder.titleText != null) {
            holder.titleText.setText(message.getTitle());
        }
        holder.timestampText.setText(formatTimestamp(message.getDateTime()));
        // Holders are reused, so every branch sets the button visibility again; otherwise a card
        // that once showed buttons would keep them for any message.
        if (message.getType() == CloveInboxMessageTypes.YOU_WERE_NOMINATED_MESSAGE) {
            holder.rejectButton.setVisibility(View.VISIBLE);
            holder.acceptButton.setVisibility(View.VISIBLE);
            // The click handlers answer the bound message, at the place it has in the list when
            // clicked, since newer messages may have been put in front of it since the bind.
            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // indexOf finds the message by the model's equals and gives -1 if it is no
                    // longer in the list.
                    onNomineeResponse(true, message, messages.indexOf(message));
                }
            });
            holder.rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNomineeResponse(false, message, messages.indexOf(message));
                }
            });
        } else if (message.getType() == CloveInboxMessageTypes.YOU_WERE_INVITED_MESSAGE) {
            holder.rejectButton.setVisibility(View.VISIBLE);
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInviteResponse(true, message, messages.indexOf(message));
                }
            });
            holder.rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInviteResponse(false, message, messages.indexOf(message));
                }
            });
        } else {
            holder.rejectButton.setVisibility(View.GONE);
            holder.acceptButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Swaps the list without calling notifyDataSetChanged, so the cards refresh only when a notify
     * call follows.
     */
    public void setMessages(ArrayList<InboxMessageModel> messages) {
        this.messages = messages;
    }

    /**
     * Reads the stamp as milliseconds since the epoch and prints it in the fixed GMT-0530 zone
     * instead of the device's zone, so every device shows the same clock time; for example, 0
     * prints as 1969-12-31 18:30.
     */
    private String formatTimestamp(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("GMT-0530"));
        return format.format(date);
    }

    private void onNomineeResponse(boolean isAccepted, InboxMessageModel message, int position) {
        if (listener != null) {
            listener.onNomineeResponse(isAccepted, message, position);
        }
    }

    public void setNomineeResponse(int position, boolean isAccepted) {
        // Making it generic means the next bind takes the else branch and hides the buttons, so
        // the message can't be answered twice from the list.
        messages.get(position).setType(CloveInboxMessageTypes.GENERIC_MESSAGE);
        String originalMessage = messages.get(position).getMessage();
        String messageStr = "";
        if (isAccepted) {
            messageStr = "" + " You Accepted";
        } else {
            messageStr = "" + " You Rejected";
        }
        // For example, "You were nominated" becomes "You were nominated You Accepted"; the leading
        // space in the suffix separates the two parts.
        messages.get(position).setMessage(originalMessage + messageStr);
        // Redraws every card rather than only this position. The change stays in memory; nothing
        // here saves it.
        this.notifyDataSetChanged();
    }

    private void onInviteResponse(boolean isAccepted, InboxMessageModel message, int position) {
        if (listener != null) {
            listener.onInviteResponse(isAccepted, message, position);
        }
    }

    /**
     * Same rewrite as setNomineeResponse, for invite messages; an invalid position throws
     * IndexOutOfBoundsException.
     */
    public void setInviteResponse(int position, boolean isAccepted) {
        messages.get(position).setType(CloveInboxMessageTypes.GENERIC_MESSAGE);
        String originalMessage = messages.get(position).getMessage();
        String messageStr = "";
        if (isAccepted) {
            messageStr = "" + " You Accepted";
        } else {
            messageStr = "" + " You Rejected";
        }
        messages.get(position).setMessage(originalMessage + messageStr);
        this.notifyDataSetChanged();
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView messageText;
        public Button acceptButton;
        public Button rejectButton;
        public TextView timestampText;
        public TextView titleText;

        public MessageViewHolder(LinearLayout container) {
            super(container);
            this.container = container;
            messageText = (TextView) this.container.findViewById(R.id.message_text);
            acceptButton = (Button) this.container.findViewById(R.id.button_yes);
            rejectButton = (Button) this.container.findViewById(R.id.button_no);
            timestampText = (TextView) this.container.findViewById(R.id.timestamp_tv);
            titleText = (TextView) this.container.findViewById(R.id.title_tv);
        }
    }
}
