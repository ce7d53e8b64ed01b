/*
 * Handles incoming push messages: it first checks that the background network service is running
 * (and, for one application type, a Bluetooth service), then turns each message into inbox
 * notifications, unread-count updates, change notices and event-bus posts. A message with a
 * notification part goes straight to a generic inbox entry. Otherwise its data map is turned back
 * into JSON and read as an envelope holding a type, a timestamp and a payload string. The payload
 * is then parsed a second time into the class that matches the type. Each counter that a case
 * touches is raised by one with a read-then-write on AppPreferences. Panic events go out on the
 * shared bus, and any exception during parsing or handling is printed and the message is dropped.
 */
package lanvivel.commons.firebaseservices;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.commonsplash.SplashActivity;
import lanvivel.commons.inbox.model.CloveCMGenericMessage;
import lanvivel.commons.inbox.model.CloveCMHealthCheckMessage;
import lanvivel.commons.inbox.model.CloveCMInviteeAcceptRejectMessage;
import lanvivel.commons.inbox.model.CloveCMMessage;
import lanvivel.commons.inbox.model.CloveCMMessageTypes;
import lanvivel.commons.inbox.model.CloveCMNetUserYouWereInvitedMessage;
import lanvivel.commons.inbox.model.CloveCMNetUserYouWereNominatedMessage;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptRejectMessage;
import lanvivel.commons.inbox.model.CloveCMPanicEndMessage;
import lanvivel.commons.inbox.model.CloveCMPanicMessage;
import lanvivel.commons.inbox.model.CloveNetCMGetLocationMessage;
import lanvivel.commons.model.server.MyCloverResponsibilities;
import lanvivel.commons.model.server.fitnessmodel.FitnessCMCheerCloverMessage;
import lanvivel.commons.model.server.fitnessmodel.FitnessCMMessage;
import lanvivel.commons.model.server.taymodels.CloveCMThinkingAboutYouMessage;
import lanvivel.commons.model.server.taymodels.TAUAceeptRejectMessage;
import lanvivel.commons.model.server.taymodels.TAUNewRequestMessage;
import lanvivel.commons.nearbydevices.CloveCMNearByUserMessage;
import lanvivel.commons.nearbydevices.ScanNearByDeviceService;
import lanvivel.commons.service.CloveNetService;

import com.google.firebase.messaging.FirebaseMessagingService;

import unnamed.AppPreferenceKey;
import unnamed.AppPreferences;
import unnamed.BusProvider;
import unnamed.InboxNotifier;
import unnamed.IntentLauncher;
import com.google.gson.Gson;
import unnamed.PanicAlert;
import unnamed.Prefs;
import com.google.firebase.messaging.RemoteMessage;

public class CloveFirebaseMessagingService extends FirebaseMessagingService {

    private static final String logTag = CloveFirebaseMessagingService.class.getName();

    /**
     * The platform creates the service through this public no-argument constructor, so it has to
     * stay.
     */
    public CloveFirebaseMessagingService() {
    }

    /**
     * Called when message is received.
     * @param remoteMessage the remote message or notification received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Runs before any parsing, inside its own try, so a failure while checking or starting
            // services is printed and the message is still handled.
            ensureServicesRunning();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // When a notification part is present, only its title, body and sent time reach the inbox.
        // Any data fields in the same message are not read.
        if (remoteMessage.getNotification() != null) {
            // Notification received.. update in the inbox
            InboxNotifier.getInstance().notifyGeneric(getApplicationContext(),
                    remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(),
                    remoteMessage.getSentTime());
        } else {
            // Parse the data
            Gson converter = new Gson();
            // getData() is a string-to-string map, so Gson writes it as a flat JSON object whose
            // keys must match the envelope's field names. For example, keys a and b become
            // {"a":"...","b":"..."}.
            String json = converter.toJson(remoteMessage.getData());
            // Keeps the value 0 only if parsing fails before the envelope's timestamp is read.
            // Every case below uses it after it has been set.
            long timestamp = 0;
            CloveCMMessage cmmessage = null;
            try {
                // A parse error here or in any case jumps to the catch at the end, so the message
                // is dropped with only a printed stack trace.
                cmmessage = converter.fromJson(json, CloveCMMessage.class);
                timestamp = cmmessage.getTimestamp();

                // A switch on a null enum throws NullPointerException. A missing type, or a name
                // Gson cannot map to a constant, arrives as null and becomes BAD_MESSAGE. That
                // constant has no case below, so such messages do nothing.
                if (cmmessage.getType() == null)
                    cmmessage.setType(CloveCMMessageTypes.BAD_MESSAGE);

                // Each case parses the payload string again into its own class. Types without a
                // case here leave the switch without any effect.
                switch (cmmessage.getType()) {
                    case GENERIC_MESSAGE: {
                        CloveCMGenericMessage gen_msg = converter.fromJson(cmmessage.getPayload(), CloveCMGenericMessage.class);
                        InboxNotifier.getInstance().notifyGeneric(getApplicationContext(),
                                gen_msg.getTitle(),
                                gen_msg.getMessage(),
                                timestamp);
                    }
                    break;

                    case NOMINEE_ACCEPT_REJECT_MESSAGE: {

                        CloveCMNomineeAcceptRejectMessage ca_msg = converter.fromJson(cmmessage.getPayload(), CloveCMNomineeAcceptRejectMessage.class);
                        // Nominee replies raise the nomination counter, the same one invitee
                        // replies use. For example, a stored 2 becomes 3 before the inbox entry is
                        // written.
                        int unviewed_count = AppPreferences.getUnviewedNominationCount(this);
                        AppPreferences.setUnviewedNominationCount(this, unviewed_count+1);
                        InboxNotifier.getInstance().notifyNomineeAcceptReject(getApplicationContext(),
                                ca_msg.getTitle(),
                                ca_msg.getMessage(),
                                ca_msg.getNomineeId(),
                                ca_msg.getStatus(),
                                timestamp);
                        // Comes last, after both the counter and the inbox entry have been
                        // written.
                        AppPreferences.notifyNominationsChanged(getApplicationContext());
                    }
                    break;

                    case YOU_WERE_NOMINATED_REMOVED_MESSAGE: {
                        CloveCMNetUserYouWereNominatedMessage ca_msg = converter.fromJson(cmmessage.getPayload(), CloveCMNetUserYouWereNominatedMessage.class);
                        // Being nominated or removed counts as a responsibility change, not a
                        // nomination change, so it raises the responsibility counter.
                        int unviewed_count = AppPreferences.getUnviewedResponsibilityCount(this);
                        AppPreferences.setUnviewedResponsibilityCount(this, unviewed_count+1);
                        InboxNotifier.getInstance().notifyNominated(getApplicationContext(),
                                ca_msg.getTitle(),
                                ca_msg.getMessage(),
                                ca_msg.getUserId(),
                                ca_msg.getStatus(),
                                timestamp);
                        AppPreferences.notifyResponsibilitiesChanged(getApplicationContext());
                    }
                    break;

                    case INVITEE_ACCEPT_REJECT_MESSAGE: {
                        CloveCMInviteeAcceptRejectMessage ca_msg = converter.fromJson(cmmessage.getPayload(), CloveCMInviteeAcceptRejectMessage.class);
                        int unviewed_count = AppPreferences.getUnviewedNominationCount(this);
                        AppPreferences.setUnviewedNominationCount(this, unviewed_count+1);
                        InboxNotifier.getInstance().notifyInviteeAccept(getApplicationContext(),
                                ca_msg.getTitle(),
                                ca_msg.getMessage(),
                                ca_msg.getInviteeId(),
                                timestamp);
                        AppPreferences.notifyInviteesChanged(getApplicationContext());
                    }
                    break;

                    case YOU_WERE_INVITED_REMOVED_MESSAGE: {
                        CloveCMNetUserYouWereInvitedMessage ca_msg = converter.fromJson(cmmessage.getPayload(), CloveCMNetUserYouWereInvitedMessage.class);
                        int unviewed_count = AppPreferences.getUnviewedResponsibilityCount(this);
                        AppPreferences.setUnviewedResponsibilityCount(this, unviewed_count+1);
                        InboxNotifier.getInstance().notifyInvited(getApplicationContext(),
                                ca_msg.getTitle(),
                                ca_msg.getMessage(),
                                ca_msg.getUserId(),
                                timestamp);
                        // Unlike the nomination case above, this one also posts a new
                        // MyCloverResponsibilities on the bus, in addition to the preference-based
                        // change notice.
                        BusProvider.getInstance()
                                .getBus().post(new MyCloverResponsibilities());
                        AppPreferences.notifyResponsibilitiesChanged(getApplicationContext());
                    }
                    break;
                    case THINKING_ABOUT_YOU: {
                        CloveCMThinkingAboutYouMessage msg = converter.fromJson(cmmessage.getPayload(), CloveCMThinkingAboutYouMessage.class);
                        InboxNotifier.getInstance().notifyThinkingAboutYou(this, msg.getTitle(), msg.getMessage());
                        // This case raises two counters, its own and the shared inbox one, and
                        // then sends both change notices. For example, counts 0 and 5 become 1 and
                        // 6.
                        int unviewedCount = AppPreferences.getUnviewedThinkingAboutYouCount(this);
                        AppPreferences.setUnviewedThinkingAboutYouCount(this, unviewedCount+1);
                        unviewedCount = AppPreferences.getUnviewedTayInboxCount(this);
                        AppPreferences.setUnviewedTayInboxCount(this, unviewedCount+1);
                        AppPreferences.notifyTayInboxChanged(getApplicationContext());
                        AppPreferences.notifyTauChanged(getApplicationContext());
                    }
                    break;
                    case SMILE_BACK: {
                        // Shares the message class and the inbox notification with
                        // THINKING_ABOUT_YOU, but raises only the shared inbox counter and sends
                        // only the inbox notice.
                        CloveCMThinkingAboutYouMessage msg = converter.fromJson(cmmessage.getPayload(), CloveCMThinkingAboutYouMessage.class);
                        InboxNotifier.getInstance().notifyThinkingAboutYou(this, msg.getTitle(), msg.getMessage());
                        int unviewedCount = AppPreferences.getUnviewedTayInboxCount(this);
                        AppPreferences.setUnviewedTayInboxCount(this, unviewedCount+1);
                        AppPreferences.notifyTayInboxChanged(getApplicationContext());
                    }
                    break;
                    case THINKINGABOUTYOU_ACCEPT_REJECT_MESSAGE: {
                        // Accept/reject replies and new requests take the same steps: both show as
                        // a new task and both raise the request counter.
                        TAUAceeptRejectMessage msg = converter.fromJson(cmmessage.getPayload(), TAUAceeptRejectMessage.class);
                        InboxNotifier.getInstance().notifyThinkingAboutYouNewTask(this, msg.getTitle(), msg.getMessage());
                        int unviewedCount = AppPreferences.getUnviewedTauRequestCount(this);
                        AppPreferences.setUnviewedTauRequestCount(this, unviewedCount+1);
                        AppPreferences.notifyTauChanged(getApplicationContext());
                    }
                    break;
                    case TAU_NEW_REQUEST_MESSAGE: {
                        TAUNewRequestMessage msg = converter.fromJson(cmmessage.getPayload(), TAUNewRequestMessage.class);
                        InboxNotifier.getInstance().notifyThinkingAboutYouNewTask(this, msg.getTitle(), msg.getMessage());
                        int unviewedCount = AppPreferences.getUnviewedTauRequestCount(this);
                        AppPreferences.setUnviewedTauRequestCount(this, unviewedCount+1);
                        AppPreferences.notifyTauChanged(getApplicationContext());
                    }
                    break;
                    case PANIC_GET_LOCATION_MESSAGE: {
                        CloveNetCMGetLocationMessage msg = converter.fromJson(cmmessage.getPayload(), CloveNetCMGetLocationMessage.class);
                        // Location requests are only posted on the bus; this service does not
                        // answer them.
                        BusProvider.getInstance().getBus().post(msg);
                    }
                    break;
                    case PANIC_END_MESSAGE: {
                        // Repeats the scan from ensureServicesRunning, so this case starts
                        // CloveNetService itself before the end event is posted.
                        boolean isCloveNetServiceRunning = false;
                        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        // Checks every running service and sets the flag as soon as one has
                        // CloveNetService's class name.
                        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                            if (CloveNetService.class.getName().equals(service.service.getClassName())) {
                                isCloveNetServiceRunning = true;
                            }
                        }

                        if (!isCloveNetServiceRunning) {
                            Intent cloveNetServiceIntent = new Intent(this, CloveNetService.class);
                            // From Android O, a service started from the background must use
                            // startForegroundService. The started service then has to call
                            // startForeground shortly afterwards, or the system stops the app.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(cloveNetServiceIntent);
                            } else {
                                startService(cloveNetServiceIntent);
                            }
                        }

                        CloveCMPanicEndMessage msg = converter.fromJson(cmmessage.getPayload(), CloveCMPanicEndMessage.class);
                        BusProvider.getInstance().getBus().post(msg);
                    }
                    break;
                    case HEALTH_CHECK_MESSAGE: {
                        // Only checks that the payload parses. A malformed payload ends in the
                        // catch below.
                        CloveCMHealthCheckMessage msg = converter.fromJson(cmmessage.getPayload(), CloveCMHealthCheckMessage.class);
                    }
                    break;
                    case FITNESSBUDDY_NEW_REQUEST_MESSAGE: {
                        // Both fitness request types share FitnessCMMessage and go through
                        // identical counter, inbox and change-notice steps.
                        FitnessCMMessage msg = converter.fromJson(cmmessage.getPayload(), FitnessCMMessage.class);
                        int unviewedCount = AppPreferences.getUnviewedFitnessRequestCount(this);
                        AppPreferences.setUnviewedFitnessRequestCount(this, unviewedCount+1);
                        InboxNotifier.getInstance().notifyFitnessAccept(getApplicationContext(), msg.getTitle(), msg.getMessage());
                        IntentLauncher.notifyFitnessBuddiesChanged(getApplicationContext());
                    }
                    break;
                    case FITNESSBUDDY_ACCEPT_REJECT_REQUEST_MESSAGE: {
                        FitnessCMMessage msg = converter.fromJson(cmmessage.getPayload(), FitnessCMMessage.class);
                        int unviewedCount = AppPreferences.getUnviewedFitnessRequestCount(this);
                        AppPreferences.setUnviewedFitnessRequestCount(this, unviewedCount+1);
                        InboxNotifier.getInstance().notifyFitnessAccept(getApplicationContext(), msg.getTitle(), msg.getMessage());
                        IntentLauncher.notifyFitnessBuddiesChanged(getApplicationContext());
                    }
                    break;
                    case FITNESSBUDDY_UNFRIEND_MESSAGE: {
                        FitnessCMMessage msg = converter.fromJson(cmmessage.getPayload(), FitnessCMMessage.class);
                        // Removes the stored buddy by id and sends the change notice. No counter
                        // or inbox entry is touched.
                        AppPreferences.removeFitnessBuddy(getApplicationContext(), msg.getBuddyId());
                        IntentLauncher.notifyFitnessBuddiesChanged(getApplicationContext());
                    }
                    break;
                    case FITNESSBUDDY_CHEER_MESSAGE: {
                        FitnessCMCheerCloverMessage msg = converter.fromJson(cmmessage.getPayload(), FitnessCMCheerCloverMessage.class);
                        // Cheers have their own counter, separate from the fitness request
                        // counter.
                        int unviewedCount = AppPreferences.getUnviewedCheerCount(this);
                        AppPreferences.setUnviewedCheerCount(this, unviewedCount+1);
                        InboxNotifier.getInstance().notifyFitnessCheer(getApplicationContext(), msg.getSenderId(), msg.getTitle(), msg.getCheerType(), msg.getMessage());
                    }
                    break;
                    case PANIC_SCAN_NEAR_BY_DEVICE_MESSAGE: {
                        CloveCMNearByUserMessage msg = converter.fromJson(cmmessage.getPayload(), CloveCMNearByUserMessage.class);

                        // Start scanning for nearby devices
                        Intent scanIntent = new Intent(this, ScanNearByDeviceService.class);
                        // The scan service receives the panic code from this message through this
                        // extra.
                        scanIntent.putExtra("panic_code_extra", msg.getPanicCode());
                        startService(scanIntent);

                        // This runs on FCM's worker thread, which has no looper for a toast.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CloveFirebaseMessagingService.this, "Started scanning near by devices", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                    case PANIC_ALERT_MESSAGE_FOR_SECOND_LEVEL: {
                        CloveCMPanicMessage panic_msg = converter.fromJson(cmmessage.getPayload(), CloveCMPanicMessage.class);

                        // Second-level alerts always pass false as the first-level flag and then
                        // mark themselves as second level.
                        PanicAlert panicAlert = new PanicAlert(
                                panic_msg.getUserId(),
                                panic_msg.getUserName(),
                                panic_msg.getLatitude(),
                                panic_msg.getLongitude(),
                                panic_msg.getAddress(),
                                false,
                                timestamp,
                                panic_msg.getPanicCode());

                        // true for Second level
                        panicAlert.setSecondLevel(true);
                        BusProvider.getInstance().getBus().post(panicAlert);
                    }
                    break;

                    case PANIC_ALERT_MESSAGE: {
                        CloveCMPanicMessage panic_msg = converter.fromJson(cmmessage.getPayload(), CloveCMPanicMessage.class);
                        // The first-level flag is true only when the payload flag equals 1. For
                        // example, 1 gives true, while 0 or 2 gives false.
                        PanicAlert panicAlert = new PanicAlert(
                                panic_msg.getUserId(),
                                panic_msg.getUserName(),
                                panic_msg.getLatitude(),
                                panic_msg.getLongitude(),
                                panic_msg.getAddress(),
                                panic_msg.getFirstLevelFlag() == 1,
                                timestamp,
                                panic_msg.getPanicCode());

                        // Set explicitly, so the alert is never second level, whatever
                        // PanicAlert's default is.
                        panicAlert.setSecondLevel(false);
                        BusProvider.getInstance().getBus().post(panicAlert);
                    }
                    break;

                    case SOFTWARE_UPDATE_CHECK: {
                        // Only records that an update check was requested; nothing else happens
                        // here.
                        Prefs.putValue(this, AppPreferenceKey.SOFTWARE_UPDATE_CHECK, true);
                    }
                    break;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // These two strings are built from the message id and sent time after every path,
        // including the notification one.
        String message = ", Message Id" + remoteMessage.getMessageId();

        String m_time = message + ", Sent time" + remoteMessage.getSentTime();
    }

    /**
     * Starts CloveNetService when no running service has its class name. For the clove application
     * type, it also looks for the Bluetooth handler and sends a broadcast when it is not found.
     * onMessageReceived calls this on every message before handling it.
     */
    private void ensureServicesRunning() {

        boolean isCloveNetServiceRunning = false;
        boolean isBluetoothHandlerServiceRunning = false;
        // One ActivityManager instance serves both scans, which each walk the list without
        // stopping early.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CloveNetService.class.getName().equals(service.service.getClassName())) {
                isCloveNetServiceRunning = true;
            }
        }
        if (!isCloveNetServiceRunning) {
            Intent cloveNetServiceIntent = new Intent(getBaseContext(), CloveNetService.class);
            // Uses the same version split as the PANIC_END_MESSAGE case, for the same platform
            // rule on starting services from the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(cloveNetServiceIntent);
            } else {
                startService(cloveNetServiceIntent);
            }
        }

        // The Bluetooth check applies only when SplashActivity reports APPLICATION_TYPE_CLOVE.
        // Other application types skip it entirely.
        if (SplashActivity.getApplicationType(getApplication()) == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {
            // Code to get whether Bluetooth handler is running or not
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // Both sides are lower-cased and compared with contains, so the match ignores
                // case. It also accepts any class name that contains the whole name as a
                // substring; for example, an upper-case COM.LANVIVEL...BLUETOOTHHANDLERSERVICE
                // still matches.
                if (service.service.getClassName().toLowerCase().contains("com.lanvivel.android.clove.ble.BluetoothHandlerService".toLowerCase())) {
                    isBluetoothHandlerServiceRunning = true;
                }
            }

            if (!isBluetoothHandlerServiceRunning) {
                // Sends an implicit broadcast with the action CloveNotificationReceiver. What
                // happens next depends on the receivers registered for that action.
                sendBroadcast(new Intent("CloveNotificationReceiver"));
            }
        }

    }
}
