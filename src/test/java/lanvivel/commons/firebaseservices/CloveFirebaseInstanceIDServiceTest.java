/*
 * Checks what follows when FCM refreshes the instance-id token. The token is always saved as
 * FCM_REGISTRATION_ID. When a USER_ID is saved, UploadFcmRegIdToServer sends the token to a local
 * BackendServer and sets FCM_REGISTRATION_TO_SERVER_OK on success. A refused upload is retried a
 * minute later. With no network, the upload waits on a CONNECTIVITY_ACTION receiver, and only one
 * such receiver may stay registered. Services started by the refresh are run with
 * AppHost.runStartedServices, and results are polled with AppHost.waitUntil.
 */
package lanvivel.commons.firebaseservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.lanvivel.trackmydevice.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.List;
import java.util.stream.Collectors;

import backend.BackendServer;
import unnamed.AppPreferenceKey;
import unnamed.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloveFirebaseInstanceIDServiceTest {
    /**
     * This is the user's mobile number; the server is later looked up by it to read the stored
     * fcmRegKey.
     */
    private static final String NUMBER = "+919800000002";

    /** FCM tells the app's instance-id service that the device's token was made. */
    private void refreshToken() throws Exception {
        // onTokenRefresh is called by hand on a created service, the way FCM would;
        // runStartedServices then runs the services that call started.
        Robolectric.buildService(CloveFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        AppHost.runStartedServices();
    }

    private static boolean uploaded() {
        // The default is false, so an absent flag counts as not uploaded.
        return Prefs.getBoolean(AppHost.app(), AppPreferenceKey.FCM_REGISTRATION_TO_SERVER_OK, false);
    }

    private static JsonObject user() {
        JsonObject user = new JsonObject();
        user.addProperty("mobileNumber", NUMBER);
        user.addProperty("name", "Ravi");
        return user;
    }

    @Test
    public void signedInUserUploadsTheNewToken() throws Exception {
        BackendServer server = AppHost.startServer();
        // The server assigns the user's id; saving it as USER_ID is what lets the refresh upload.
        String userId = server.addUser(user()).get("id").getAsString();
        Prefs.putValue(AppHost.app(), AppPreferenceKey.USER_ID, userId);

        refreshToken();
        AppHost.waitUntil(CloveFirebaseInstanceIDServiceTest::uploaded);

        // The token FCM reports must equal both the saved registration id and the key the server
        // stored for the user.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, Prefs.getString(AppHost.app(), AppPreferenceKey.FCM_REGISTRATION_ID, null));
        assertEquals(token, server.userByMobile(NUMBER).get("fcmRegKey").getAsString());
        // The upload service stops itself once the upload succeeds.
        assertTrue(shadowOf(AppHost.runningService(UploadFcmRegIdToServer.class)).isStoppedBySelf());
    }

    @Test
    public void tokenBeforeSignInIsOnlyKept() throws Exception {
        AppHost.startServer();
        refreshToken();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Prefs.getString(AppHost.app(), AppPreferenceKey.FCM_REGISTRATION_ID, null));
        // Without a USER_ID, no upload service is running and the success flag stays false.
        assertNull(AppHost.runningService(UploadFcmRegIdToServer.class));
        assertFalse(uploaded());
    }

    @Test
    public void refusedUploadIsRetriedAMinuteLater() throws Exception {
        BackendServer server = AppHost.startServer();
        // USER_ID "1" matches no user on the server yet, so the first upload is refused.
        Prefs.putValue(AppHost.app(), AppPreferenceKey.USER_ID, "1");

        refreshToken();
        // the refusal is answered by a retry planned a minute ahead
        AppHost.waitUntil(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 50000);
        assertFalse(uploaded());

        // After the user is added and sixty units pass, the retried upload carries the same token
        // the server then stores.
        server.addUser(user());
        AppHost.wait(60);
        AppHost.waitUntil(CloveFirebaseInstanceIDServiceTest::uploaded);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.userByMobile(NUMBER).get("fcmRegKey").getAsString());
    }

    private static List<BroadcastReceiver> connectivityReceivers() {
        // Lists the receivers registered on the application for CONNECTIVITY_ACTION, read from the
        // application's shadow.
        return shadowOf(AppHost.app()).getRegisteredReceivers().stream()
                .filter(registered -> registered.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION))
                .map(registered -> registered.broadcastReceiver).collect(Collectors.toList());
    }

    @Test
    public void uploadRefusedOfflineAgainWaitsWithOneReceiver() throws Exception {
        AppHost.startServer();
        Prefs.putValue(AppHost.app(), AppPreferenceKey.USER_ID, "1");
        ConnectivityManager manager = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // The online NetworkInfo is kept so it can be restored; clearing the active network makes
        // the upload wait for connectivity.
        connectivity.setActiveNetworkInfo(null);

        refreshToken();
        AppHost.waitUntil(() -> connectivityReceivers().size() == 1);
        BroadcastReceiver first = connectivityReceivers().get(0);

        // the network is back for a moment: the upload is tried again and refused once it is gone
        connectivity.setActiveNetworkInfo(online);
        // The receiver is called by hand while the network is briefly back, so the upload is
        // retried and then refused offline again.
        first.onReceive(AppHost.app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        connectivity.setActiveNetworkInfo(null);
        // Waits until the first receiver is gone or replaced; exactly one must then remain, so a
        // second offline refusal does not add receivers.
        AppHost.waitUntil(() -> connectivityReceivers().size() != 1 || connectivityReceivers().get(0) != first);
        assertEquals(1, connectivityReceivers().size());

        // stopped here, so its receiver is let go while this test's app still holds it
        AppHost.app().stopService(new Intent(AppHost.app(), UploadFcmRegIdToServer.class));
        AppHost.runStartedServices();
    }
}
