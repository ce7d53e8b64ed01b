package unnamed;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvivel.trackmydevice.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanvivel.commons.R;
import lanvivel.commons.inbox.model.InboxMessageModel;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InboxAdapterTest {

    private static Map<String, String> push(String type, String payload) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("payload", payload);
        data.put("timestamp", "1525168800000");
        return data;
    }

    @Test
    public void invitationsCanBeAnsweredFromTheInbox() throws Exception {
        AppHost.push(push("GENERIC_MESSAGE", "{\"title\":\"Welcome\",\"message\":\"Your network is ready\"}"));
        AppHost.push(push("YOU_WERE_INVITED_REMOVED_MESSAGE", "{\"title\":\"Invitation\",\"message\":\"Asha invited you\",\"userId\":\"7\"}"));
        final List<String> answers = new ArrayList<>();
        InboxAdapter adapter = new InboxAdapter(InboxMessageStore.getInstance().getMessages(AppHost.app()), new InboxActionListener() {
            @Override
            public void onNomineeResponse(boolean isAccepted, InboxMessageModel message, int pos) {
                answers.add("nominee " + isAccepted);
            }

            @Override
            public void onInviteResponse(boolean isAccepted, InboxMessageModel message, int pos) {
                answers.add("invite " + isAccepted + " " + message.getMessage() + " " + pos);
            }
        });
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView inbox = new RecyclerView(host);
        inbox.setLayoutManager(new LinearLayoutManager(host));
        inbox.setAdapter(adapter);
        host.setContentView(inbox);
        AppHost.wait(1);

        View invitation = inbox.getChildAt(0);
        assertEquals(View.VISIBLE, invitation.findViewById(R.id.button_yes).getVisibility());
        assertEquals(View.GONE, inbox.getChildAt(1).findViewById(R.id.button_yes).getVisibility());
        invitation.findViewById(R.id.button_yes).performClick();
        assertEquals("invite true Asha invited you 0", answers.get(0));

        adapter.setInviteResponse(0, true);
        AppHost.wait(1);
        assertEquals("Asha invited you You Accepted", ((TextView) inbox.getChildAt(0).findViewById(R.id.message_text)).getText().toString());
        assertEquals(View.GONE, inbox.getChildAt(0).findViewById(R.id.button_yes).getVisibility());
    }
}
