/*
 * Fills the title and text from the launching intent's extras, wires the open button, and binds
 * the inbox store's messages to an adapter. While the screen is started, it listens on the shared
 * bus and reloads the whole list from the store on each InboxUpdatedEvent and on every start.
 * Answers given in the list come back through the InboxActionListener methods and are passed to
 * the adapter by position.
 */
package lanvivel.commons.inbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import lanvivel.commons.R;
import lanvivel.commons.inbox.model.InboxMessageModel;
import unnamed.BusProvider;
import unnamed.InboxActionListener;
import unnamed.InboxAdapter;
import unnamed.InboxMessageStore;
import unnamed.InboxUpdatedEvent;

/**
 * Opened by tapping a message's notification: shows its title and text, and "Open" goes on to the
 * screen the message is about ("navigation_intent"), when the app has that screen. Below them the
 * inbox lists the stored messages, newest first, where invitations and nominations are answered.
 */
public class NotificationActivity extends Activity implements InboxActionListener {

    private InboxAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        ((TextView) findViewById(R.id.notification_title_tv)).setText(getIntent().getStringExtra("notification_title"));
        ((TextView) findViewById(R.id.notification_message_tv)).setText(getIntent().getStringExtra("notification_message"));
        findViewById(R.id.notification_open_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra holds a ready Intent; resolveActivity returns null when no installed
                // activity matches, so the screen then only closes instead of throwing
                // ActivityNotFoundException.
                Intent navigation = getIntent().getParcelableExtra("navigation_intent");
                if (navigation != null && navigation.resolveActivity(getPackageManager()) != null) {
                    startActivity(navigation);
                }
                // Runs whether or not anything was opened, so the tap always closes this screen.
                finish();
            }
        });
        RecyclerView inbox = (RecyclerView) findViewById(R.id.inbox_recycler_view);
        inbox.setLayoutManager(new LinearLayoutManager(this));
        // The adapter has to exist before onStart, because onStart reloads through it at once.
        adapter = new InboxAdapter(InboxMessageStore.getInstance().getMessages(this), this);
        inbox.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means no events arrive while the screen is
        // stopped, which is why the next line reloads.
        BusProvider.getInstance().getBus().register(this);
        // messages that came while the screen was away
        onInboxUpdated(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().getBus().unregister(this);
    }

    @Subscribe
    public void onInboxUpdated(InboxUpdatedEvent event) {
        adapter.setMessages(InboxMessageStore.getInstance().getMessages(this));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNomineeResponse(boolean isAccepted, InboxMessageModel message, int pos) {
        // The row to update is found by its list position alone.
        adapter.setNomineeResponse(pos, isAccepted);
    }

    @Override
    public void onInviteResponse(boolean isAccepted, InboxMessageModel message, int pos) {
        adapter.setInviteResponse(pos, isAccepted);
    }
}
