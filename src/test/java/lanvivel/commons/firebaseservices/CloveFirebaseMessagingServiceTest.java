/*
 * Feeds FCM data messages to the app through AppHost.push and checks what each one leaves behind.
 * A message can produce a notification that opens NotificationActivity and an InboxMessageStore
 * entry. Some types also change a preference count or send a broadcast. push() builds every
 * message from a type, a JSON payload and a fixed millisecond timestamp. The inbox store lives for
 * the whole process, so it is emptied before each test. AppHost.screen renders an activity as text
 * lines, which are compared with the expected inbox layout.
 */
package lanvivel.commons.firebaseservices;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.lanvivel.trackmydevice.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanvivel.commons.R;
import lanvivel.commons.inbox.NotificationActivity;
import lanvivel.commons.inbox.model.CloveInboxMessageTypes;
import lanvivel.commons.inbox.model.InboxMessageModel;
import unnamed.AppPreferenceKey;
import unnamed.AppPreferences;
import unnamed.InboxMessageStore;
import unnamed.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloveFirebaseMessagingServiceTest {

    /**
     * Every message carries the same millisecond timestamp, so the inbox times and the rendered
     * times are fixed.
     */
    private static Map<String, String> push(String type, String payload) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("payload", payload);
        data.put("timestamp", "1525168800000");
        return data;
    }

    private static List<Notification> notifications() {
        // Reads every notification posted to the NotificationManager through its shadow.
        return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The shown notification with that text, whatever the order they are listed in. */
    private static Notification notification(String text) {
        // findFirst().get() throws when no notification has that text, which fails the test.
        return notifications().stream().filter(shown -> text.equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().get();
    }

    /** The store is one for the process, and the tests share a process. */
    @Before
    public void emptyInbox() {
        InboxMessageStore.getInstance().getMessages(AppHost.app()).clear();
    }

    /** Taps the notification, as the user does, and shows the screen it opens. */
    private static String tap(Notification notification) throws Exception {
        // A tap would start the PendingIntent's saved intent; it must target NotificationActivity
        // before it is launched.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        return AppHost.screen(AppHost.start(opened).get());
    }

    @Test
    public void messagesAreNotifiedAndKeptInTheInbox() throws Exception {
        AppHost.push(push("GENERIC_MESSAGE", "{\"title\":\"Welcome\",\"message\":\"Your network is ready\"}"));
        AppHost.push(push("GENERIC_MESSAGE", "{\"title\":\"Reminder\",\"message\":\"Add a guardian\"}"));
        AppHost.push(push("YOU_WERE_NOMINATED_REMOVED_MESSAGE",
                "{\"title\":\"Guardian\",\"message\":\"Asha chose you as guardian\",\"userId\":\"7\",\"status\":\"NOMINATED\"}"));

        List<Notification> shown = notifications();
        // Three pushes give three notifications, one for each.
        assertEquals(3, shown.size());
        // Only the first notification is taken by index, and its text is only checked for
        // containment; the second is found by its text.
        assertTrue(tap(shown.get(0)).contains("Your network is ready"));
        assertTrue(tap(notification("Add a guardian")).startsWith("NotificationActivity\n  Reminder\n  Add a guardian\n  Open"));

        List<InboxMessageModel> inbox = InboxMessageStore.getInstance().getMessages(AppHost.app());
        // The inbox lists the newest first: the last push is at index 0 and the first push at
        // index 2.
        assertEquals("Asha chose you as guardian", inbox.get(0).getMessage());
        // The pushed type string maps to YOU_WERE_NOMINATED_MESSAGE in the stored entry.
        assertEquals(CloveInboxMessageTypes.YOU_WERE_NOMINATED_MESSAGE, inbox.get(0).getType());
        assertEquals(1525168800000L, inbox.get(2).getDateTime());
        // The nomination adds one unviewed responsibility and sends a ResponsibilitiesChanged
        // broadcast.
        assertEquals(1, AppPreferences.getUnviewedResponsibilityCount(AppHost.app()));
        assertTrue(shadowOf(AppHost.app()).getBroadcastIntents().stream().anyMatch(sent -> "ResponsibilitiesChanged".equals(sent.getAction())));
    }

    @Test
    public void theNotifiedScreenListsTheInboxAndAnswersInvitations() throws Exception {
        AppHost.push(push("YOU_WERE_INVITED_REMOVED_MESSAGE", "{\"title\":\"Invitation\",\"message\":\"Asha invited you\",\"userId\":\"7\"}"));
        AppHost.push(push("GENERIC_MESSAGE", "{\"title\":\"Welcome\",\"message\":\"Your network is ready\"}"));
        // The opened screen starts with the tapped message and Open, then lists each entry newest
        // first with its time; the invitation row carries Accept and Reject.
        Activity screen = AppHost.start(shadowOf(notifications().get(0).contentIntent).getSavedIntent()).get();
        AppHost.wait(1);
        assertEquals("NotificationActivity\n  Invitation\n  Asha invited you\n  Open"
                + "\n  Welcome\n  Your network is ready\n  2018-05-01 04:30"
                + "\n  Invitation\n  Asha invited you\n  2018-05-01 04:30\n  Accept\n  Reject", AppHost.screen(screen));

        // a new message comes in front of the invitation just before it is accepted
        AppHost.push(push("GENERIC_MESSAGE", "{\"title\":\"Reminder\",\"message\":\"Add a guardian\"}"));
        RecyclerView inbox = (RecyclerView) screen.findViewById(R.id.inbox_recycler_view);
        // Row 1 is the invitation as laid out before the new push. The check on index 2 shows that
        // accepting still changes the invitation, not the message that arrived in front of it.
        inbox.getChildAt(1).findViewById(R.id.button_yes).performClick();
        AppHost.wait(1);
        // Accepting appends " You Accepted" to the invitation's stored text.
        assertEquals("Asha invited you You Accepted", InboxMessageStore.getInstance().getMessages(AppHost.app()).get(2).getMessage());
        // The refreshed screen lists the new reminder above the welcome.
        assertTrue(AppHost.screen(screen).contains("Open\n  Reminder\n  Add a guardian\n  2018-05-01 04:30\n  Welcome\n  Your network is ready\n"));
    }

    @Test
    public void acceptedInvitationsAndCheersStayWithTheirMessage() throws Exception {
        AppHost.push(push("INVITEE_ACCEPT_REJECT_MESSAGE", "{\"title\":\"Accepted\",\"message\":\"Asha joined your network\",\"inviteeId\":\"7\"}"));
        AppHost.push(push("INVITEE_ACCEPT_REJECT_MESSAGE", "{\"title\":\"Accepted\",\"message\":\"Meena joined your network\",\"inviteeId\":\"8\"}"));
        AppHost.push(push("FITNESSBUDDY_CHEER_MESSAGE", "{\"title\":\"Asha\",\"message\":\"Keep going!\",\"senderId\":\"7\",\"cheerType\":\"CLAP\"}"));

        // Of two acceptance messages from different invitees, tapping the second shows its own
        // text in the header, not the first's.
        assertTrue(tap(notification("Meena joined your network")).startsWith("NotificationActivity\n  Accepted\n  Meena joined your network\n  Open"));
        // The cheer also goes out as a DatabaseOperationBroadCast that carries the full message
        // and is limited to the app's own package.
        Intent cheer = shadowOf(AppHost.app()).getBroadcastIntents().stream().filter(sent -> "DatabaseOperationBroadCast".equals(sent.getAction())).findFirst().get();
        assertEquals("Keep going!", cheer.getStringExtra("fullMessage"));
        assertEquals(AppHost.app().getPackageName(), cheer.getPackage());
    }

    @Test
    public void notificationMessageIsShownWithItsSendTime() throws Exception {
        // A message with only gcm.notification keys has no type, payload or timestamp, yet it is
        // still shown and stored with a positive time.
        Map<String, String> data = new HashMap<>();
        data.put("gcm.notification.title", "Update");
        data.put("gcm.notification.body", "A new version is out");
        AppHost.push(data);

        assertTrue(tap(notifications().get(0)).contains("A new version is out"));
        assertTrue(InboxMessageStore.getInstance().getMessages(AppHost.app()).get(0).getDateTime() > 0);
    }

    @Test
    public void unreadableMessagesAreIgnored() throws Exception {
        // An unknown type, a payload that is not JSON and an empty update-check payload leave no
        // notification and no inbox entry.
        AppHost.push(push("NO_SUCH_TYPE", "{}"));
        AppHost.push(push("GENERIC_MESSAGE", "not json"));
        AppHost.push(push("SOFTWARE_UPDATE_CHECK", ""));

        assertTrue(notifications().isEmpty());
        assertTrue(InboxMessageStore.getInstance().getMessages(AppHost.app()).isEmpty());
        // SOFTWARE_UPDATE_CHECK still sets its flag with an empty payload, and none of these
        // pushes sets the upload flag.
        assertTrue(Prefs.getBoolean(AppHost.app(), AppPreferenceKey.SOFTWARE_UPDATE_CHECK, false));
        assertFalse(Prefs.getBoolean(AppHost.app(), AppPreferenceKey.FCM_REGISTRATION_TO_SERVER_OK, false));
    }
}
