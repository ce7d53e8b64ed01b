/*
 * Turns incoming events into system notifications and, for generic, nominee, nomination, invite
 * and invitee messages, into stored inbox entries as well. Most methods wrap a navigation intent,
 * with title and message extras, in an intent for NotificationActivity. They then make a one-shot
 * PendingIntent whose request code is the current notificationId. Posting goes through
 * showNotification or showNotificationWithIntent, which post under that same counter value and
 * then increment it, so a PendingIntent must be made before the posting call to share its id. The
 * counter lives in the single instance and starts at 0 in each process.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import lanvivel.commons.R;
import lanvivel.commons.inbox.NotificationActivity;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.inbox.model.CloveInboxMessageTypes;
import lanvivel.commons.inbox.model.InboxMessageModel;
import lanvivel.commons.inbox.model.NominatedStatus;
import lanvivel.commons.model.server.fitnessmodel.DbOperationType;
import lanvivel.commons.model.server.fitnessmodel.FitnessCheerEvent;

public class InboxNotifier {
    private static InboxNotifier instance = new InboxNotifier();
    /**
     * Next notification id, also reused as each PendingIntent's request code. Distinct request
     * codes keep pending intents that differ only in extras from being matched by the system as
     * the same one.
     */
    private int notificationId = 0;

    private InboxNotifier() {

    }

    /**
     * The instance is built eagerly when the class loads; this only returns it.
     */
    public static synchronized InboxNotifier getInstance() {
        return instance;
    }

    /**
     * Stores a generic inbox entry first, which saves the inbox and posts InboxUpdatedEvent, then
     * shows a notification whose tap goes through NotificationActivity to the dashboard intent
     * built in showNotification.
     */
    public void notifyGeneric(Context context, String title, String message,
                              long dateTime) {
        InboxMessageModel messageModel = new InboxMessageModel(message,
                CloveInboxMessageTypes.GENERIC_MESSAGE, "", "", "", title,
                dateTime);
        InboxMessageStore.getInstance().addMessage(context, messageModel);
        showNotification(context, R.drawable.notificat, title, message,
                CloveInboxMessageTypes.GENERIC_MESSAGE);
    }

    /**
     * Stores a NOMINEE_ACCEPT_REJECT_MESSAGE entry, shown in the inbox list without buttons, and
     * posts a notification leading to the SafetyDashboard intent.
     */
    public void notifyNomineeAcceptReject(Context context, String title,
                                          String message, String nomineeId,
                                          CloveCMNomineeAcceptStatus status, long dateTime) {

        InboxMessageModel messageModel = new InboxMessageModel(message,
                CloveInboxMessageTypes.NOMINEE_ACCEPT_REJECT_MESSAGE,
                nomineeId, "", "", title, dateTime);

        Intent navigationIntent = new Intent(
                "SafetyDashboard");
        // The dashboard mode picks the frament_pos extra: mode 0 gives 1, any other mode gives 0.
        // The nomination and invite methods use 2 and 1 instead.
        if(AppPreferences.getDashboardMode(context) == 0)
            navigationIntent.putExtra("frament_pos", 1);
        else
            navigationIntent.putExtra("frament_pos", 0);

        // SINGLE_TOP makes an instance already at the top of the stack receive the intent in
        // onNewIntent instead of being recreated.
        navigationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent i = new Intent(context, NotificationActivity.class);
        i.putExtra("notification_title", title);
        i.putExtra("notification_message", message);
        i.putExtra("navigation_intent", navigationIntent);

        // Made with the counter's current value, which showNotificationWithIntent then uses as the
        // notification id; with notificationId at 3, both are 3 and the counter ends at 4.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                notificationId, i, PendingIntent.FLAG_ONE_SHOT);
        // show message

        InboxMessageStore.getInstance().addMessage(context, messageModel);
        showNotificationWithIntent(context, R.drawable.notificat, title, message,
                CloveInboxMessageTypes.NOMINEE_ACCEPT_REJECT_MESSAGE, pendingIntent);
    }

    /**
     * Shows a nomination notification; the stored entry keeps YOU_WERE_NOMINATED_MESSAGE, which
     * gives accept and reject buttons in the inbox list, only when status is NOMINATED.
     */
    public void notifyNominated(Context context, String title, String message,
                                String nominatorId, NominatedStatus status, long dateTime) {
        CloveInboxMessageTypes inboxType = CloveInboxMessageTypes.YOU_WERE_NOMINATED_MESSAGE;
        // Any other status stores a GENERIC_MESSAGE, so the list shows no buttons for it, though
        // the notification below is still posted with the nominated type.
        if (status != NominatedStatus.NOMINATED) {
            inboxType = CloveInboxMessageTypes.GENERIC_MESSAGE;
        }
        InboxMessageModel messageModel = new InboxMessageModel(message,
                inboxType, "",
                nominatorId, "", title, dateTime);
        Intent navigationIntent = new Intent(
                "SafetyDashboard");
        if(AppPreferences.getDashboardMode(context) == 0)
            navigationIntent.putExtra("frament_pos", 2);
        else
            navigationIntent.putExtra("frament_pos", 1);

        navigationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent i = new Intent(context, NotificationActivity.class);
        i.putExtra("notification_title", title);
        i.putExtra("notification_message", message);
        i.putExtra("navigation_intent",
                navigationIntent);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                notificationId, i, PendingIntent.FLAG_ONE_SHOT);
        // show message

        InboxMessageStore.getInstance().addMessage(context, messageModel);
        showNotificationWithIntent(context, R.drawable.notificat, title, message,
                CloveInboxMessageTypes.YOU_WERE_NOMINATED_MESSAGE, pendingIntent);
    }

    /**
     * Stores a YOU_WERE_INVITED_MESSAGE entry, which the inbox list shows with accept and reject
     * buttons, and posts a notification leading to the SafetyDashboard intent.
     */
    public void notifyInvited(Context context, String title, String message,
                              String inviterId, long dateTime) {
        InboxMessageModel messageModel = new InboxMessageModel(message,
                CloveInboxMessageTypes.YOU_WERE_INVITED_MESSAGE, "",
                inviterId, "", title, dateTime);
        Intent navigationIntent = new Intent(
                "SafetyDashboard");
        // Same frament_pos choice as for nominations: 2 in dashboard mode 0, else 1.
        if(AppPreferences.getDashboardMode(context) == 0)
            navigationIntent.putExtra("frament_pos", 2);
        else
            navigationIntent.putExtra("frament_pos", 1);

        navigationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent i = new Intent(context, NotificationActivity.class);
        i.putExtra("notification_title", title);
        i.putExtra("notification_message", message);
        i.putExtra("navigation_intent",
                navigationIntent);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                notificationId, i, PendingIntent.FLAG_ONE_SHOT);
        // show message

        InboxMessageStore.getInstance().addMessage(context, messageModel);
        showNotificationWithIntent(context, R.drawable.notificat, title, message,
                CloveInboxMessageTypes.YOU_WERE_INVITED_MESSAGE, pendingIntent);
    }

    /**
     * Posts a notification only, with no inbox entry, and passes a null type to showNotification.
     */
    public void notifyDefault(Context context, String title, String message, String type) {
        showNotification(context, R.drawable.notificat, title, message, null);
    }

    /**
     * Builds a notification that auto-cancels on tap, plays the default notification sound and
     * expands to show the whole message. Its tap goes through NotificationActivity to the
     * CloveCloveNetDashBoardActivityIF intent.
     */
    private void showNotification(Context context, int iconId,
                                  String title, String message, CloveInboxMessageTypes type) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);
        builder.setSmallIcon(iconId)
                .setColor(ContextCompat.getColor(context, R.color.clover_color))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(title).setContentText(message)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setAutoCancel(true);

        Intent notificationIntent = new Intent(
                "CloveCloveNetDashBoardActivityIF");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent i = new Intent(context, NotificationActivity.class);
        i.putExtra("notification_title", title);
        i.putExtra("notification_message", message);
        i.putExtra("navigation_intent",
                notificationIntent);
        // The request code is the id this notification takes, so each tap opens its own message.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, this.notificationId, i,
                PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(pendingIntent);
        // The post-increment posts this notification under the id used as the request code above,
        // then moves the counter on, so the next one gets a fresh id instead of replacing this
        // one.
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // pass the Notification object to the system
        notificationManager.notify(this.notificationId++, builder.build());

    }

    /**
     * The iconId parameter is used only for the builder. The
     * counter supplies the system notification id.
     */
    private void showNotificationWithIntent(Context context,
                                            int iconId, String title, String message,
                                            CloveInboxMessageTypes type, PendingIntent pendingIntent) {
        // Same look as showNotification, but the caller supplies the tap action as a ready
        // PendingIntent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);
        builder.setSmallIcon(iconId)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setColor(ContextCompat.getColor(context, R.color.clover_color))
                .setContentText(message)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Posting under notificationId and then incrementing matches the request code the caller
        // gave its PendingIntent, provided no other notification was posted in between.
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // pass the Notification object to the system
        notificationManager.notify(this.notificationId++, builder.build());
    }

    /**
     * Stores the invitee's acceptance as a GENERIC_MESSAGE, so it shows without buttons, and posts
     * a notification that leads to the SafetyDashboard intent.
     */
    public void notifyInviteeAccept(Context context, String title,
                                    String message, String inviteeId, long dateTime) {
        InboxMessageModel messageModel = new InboxMessageModel(message,
                CloveInboxMessageTypes.GENERIC_MESSAGE,
                "", inviteeId, "", title, dateTime);
        Intent navigationIntent = new Intent(
                "SafetyDashboard");
        // Same frament_pos choice as for nominee answers: 1 in dashboard mode 0, else 0.
        if(AppPreferences.getDashboardMode(context) == 0)
            navigationIntent.putExtra("frament_pos", 1);
        else
            navigationIntent.putExtra("frament_pos", 0);

        navigationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent i = new Intent(context, NotificationActivity.class);
        i.putExtra("notification_title", title);
        i.putExtra("notification_message", message);
        i.putExtra("navigation_intent",
                navigationIntent);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, i,
                PendingIntent.FLAG_ONE_SHOT);
        InboxMessageStore.getInstance().addMessage(context, messageModel);
        showNotificationWithIntent(context, R.drawable.notificat, title, message,
                CloveInboxMessageTypes.INVITEE_ACCEPT_REJECT_MESSAGE, pendingIntent);
    }

    /**
     * Posts a notification only, with no inbox entry, leading to the fitness dashboard intent with
     * is_from_dashboard set.
     */
    public void notifyFitnessAccept(Context context, String title, String message) {
        Intent intent = new Intent("fitnessDashboardActivityIf");
        intent.putExtra("is_from_dashboard", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent i = new Intent(context, NotificationActivity.class);
        i.putExtra("notification_title", title);
        i.putExtra("notification_message", message);
        // Unlike most methods here, the NotificationActivity intent also carries
        // FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("navigation_intent", intent);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, i, PendingIntent.FLAG_ONE_SHOT);
        showNotificationWithIntent(context, R.drawable.notificat, title, message,
                CloveInboxMessageTypes.FITNESS_ACCEPT_REJECT_MESSAGE, pendingIntent);
    }

    /**
     * Records the cheer and then notifies. First a broadcast carries an INSERT_NOTIFICATION
     * operation with the cheer's fields, then FitnessCheerEvent goes on the bus, then a
     * notification titled with the sender's name is posted. No inbox entry is stored.
     */
    public void notifyFitnessCheer(Context context, String senderId, String senderName, String type, String message) {
        String timestamp = AppUtils.getTimestamp();

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("DatabaseOperationBroadCast");
        // setPackage limits delivery to receivers in this app's own package.
        broadcastIntent.setPackage(context.getPackageName());
        broadcastIntent.putExtra("DbOperationType", DbOperationType.INSERT_NOTIFICATION);
        broadcastIntent.putExtra("senderId", senderId);
        broadcastIntent.putExtra("senderName", senderName);
        broadcastIntent.putExtra("type", type);
        broadcastIntent.putExtra("fullMessage", message);
        // The date is computed when this method runs, since no time comes with the cheer.
        broadcastIntent.putExtra("date", timestamp);
        context.sendBroadcast(broadcastIntent);

        BusProvider.getInstance().getBus().post(new FitnessCheerEvent());

        Intent i = new Intent("fitnessDashboardActivityIf");
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent notificationIntent = new Intent(context, NotificationActivity.class);
        notificationIntent.putExtra("notification_title", senderName);
        notificationIntent.putExtra("notification_message", message);
        notificationIntent.putExtra("navigation_intent", i);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, this.notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        showNotificationWithIntent(context, R.drawable.notificat, senderName, message,
                CloveInboxMessageTypes.FITNESSBUDDY_CHEER_MESSAGE, pendingIntent);
    }

    /**
     * Posts a notification only, leading to the ThinkingAboutYouWihtSlideLayoutIf intent with
     * tau_pos 0.
     */
    public void notifyThinkingAboutYou(Context context, String title, String message) {
        Intent intent = new Intent("ThinkingAboutYouWihtSlideLayoutIf");
        intent.putExtra("tau_pos", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent i = new Intent(context, NotificationActivity.class);
        i.putExtra("notification_title", title);
        i.putExtra("notification_message", message);
        i.putExtra("navigation_intent", intent);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, i, PendingIntent.FLAG_ONE_SHOT);
        showNotificationWithIntent(context, R.drawable.notificat, title, message,
                CloveInboxMessageTypes.THINKING_ABOUT_YOU, pendingIntent);
    }

    /**
     * Differs from notifyThinkingAboutYou only in tau_pos 1 and FLAG_ACTIVITY_NEW_TASK on the
     * NotificationActivity intent.
     */
    public void notifyThinkingAboutYouNewTask(Context context, String title, String message) {
        Intent intent = new Intent("ThinkingAboutYouWihtSlideLayoutIf");
        intent.putExtra("tau_pos", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent i = new Intent(context, NotificationActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("notification_title", title);
        i.putExtra("notification_message", message);
        i.putExtra("navigation_intent", intent);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, i, PendingIntent.FLAG_ONE_SHOT);
        showNotificationWithIntent(context, R.drawable.notificat, title, message,
                CloveInboxMessageTypes.THINKING_ABOUT_YOU, pendingIntent);
    }

    /**
     * Uses the same action and tau_pos 0 as notifyThinkingAboutYou, but its navigation intent has
     * no SINGLE_TOP flag, so an instance already on top may be recreated rather than reused.
     */
    public void notifySmileBack(Context context, String smileTitle, String smileMessage) {
        Intent intent = new Intent("ThinkingAboutYouWihtSlideLayoutIf");
        intent.putExtra("tau_pos", 0);

        Intent notificationIntent = new Intent(context, NotificationActivity.class);
        notificationIntent.putExtra("notification_title", smileTitle);
        notificationIntent.putExtra("notification_message", smileMessage);
        notificationIntent.putExtra("navigation_intent", intent);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        showNotificationWithIntent(context, R.drawable.notificat, smileTitle, smileMessage,
                CloveInboxMessageTypes.SMILE_BACK, pendingIntent);
    }

}
