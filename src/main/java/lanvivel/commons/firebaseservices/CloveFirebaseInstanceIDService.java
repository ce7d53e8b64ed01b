package lanvivel.commons.firebaseservices;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import unnamed.AppPreferenceKey;
import unnamed.AppUtils;
import unnamed.Prefs;

/**
 * Stores each refreshed FCM token and hands it to UploadFcmRegIdToServer, but only once a user id
 * has been saved.
 */
public class CloveFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String logTag = CloveFirebaseInstanceIDService.class.getName();


    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.e(logTag, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Called whenever there is a new FCM token available.
     * @param gcm_reg_id - last known FCM key for this device
     */
    private void sendRegistrationToServer(String gcm_reg_id) {
        // Save the reg. id in preferences
        Prefs.putValue(getApplicationContext(), AppPreferenceKey.FCM_REGISTRATION_ID, gcm_reg_id);
        // The OK flag is cleared before any upload starts, so it is true only after the server has
        // accepted this token; a skipped or failed upload leaves it false.
        Prefs.putValue(getApplicationContext(), AppPreferenceKey.FCM_REGISTRATION_TO_SERVER_OK, false);

        // Check if the user is signed in.
        String user_id_str = Prefs.getString(getApplicationContext(), AppPreferenceKey.USER_ID, "");

        // User is not signed in yet.
        if (AppUtils.isNullOrEmpty(user_id_str))
            return;

        // Start service to upload the token to server
        Intent uploadServiceIntent = new Intent(this, UploadFcmRegIdToServer.class);
        // These keys must match the ones UploadFcmRegIdToServer reads; if either is missing, it
        // reloads both from preferences.
        uploadServiceIntent.putExtra("userid", user_id_str);
        uploadServiceIntent.putExtra("fcm-reg-key", gcm_reg_id);
        startService(uploadServiceIntent);
    }
}
