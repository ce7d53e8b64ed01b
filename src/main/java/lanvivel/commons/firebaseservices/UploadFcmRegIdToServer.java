package lanvivel.commons.firebaseservices;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppPreferenceKey;
import unnamed.AppUtils;
import unnamed.Prefs;
import com.android.volley.Request;
import com.android.volley.Response;
import unnamed.JsonRequest;
import com.android.volley.VolleyError;

/**
 * Service to upload the fcm registration id to clove server.
 */
public class UploadFcmRegIdToServer extends Service {

    private String userId;
    private String fcmRegId;
    private BroadcastReceiver connectivityReceiver = null;
    private Handler handler = new Handler();
    /**
     * Holds seconds. scheduleRetry multiplies it by 1000, so 60 gives 60 000 ms,
     * one retry per minute.
     */
    private final int retryDelaySeconds = 60;

    public UploadFcmRegIdToServer() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called once this service is started, so that this service uploads
     * the fcm registration id to clove server.
     *
     * Get the detail that needs to be uploaded from intent, if not there
     * then from the preferences.
     *
     * @param intent - start intent
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With a null intent the fields keep any earlier values. If either is still null, both are
        // reloaded below.
        if (intent != null) {
            userId = intent.getStringExtra("userid");
            fcmRegId = intent.getStringExtra("fcm-reg-key");
        }

        // Both values are replaced together from preferences, even when only one was missing. The
        // "" defaults mean neither is null afterwards.
        if (userId == null || fcmRegId == null) {
            fcmRegId = Prefs.getString(
                    getBaseContext(),
                    AppPreferenceKey.FCM_REGISTRATION_ID,
                    "");
            userId = Prefs.getString(getBaseContext(),
                    AppPreferenceKey.USER_ID,
                    "");
            if (!AppUtils.isNullOrEmpty(userId)) {
                AppUtils.isNullOrEmpty(fcmRegId);
            }
        }

        // Cancels any pending retry and drops the connectivity receiver before a new attempt, so a
        // repeated start does not leave two retry paths running.
        handler.removeCallbacksAndMessages(null);
        if (connectivityReceiver != null) {
            getBaseContext().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        if ( !AppUtils.isNullOrEmpty(userId) &&
                !AppUtils.isNullOrEmpty(fcmRegId))
            uploadRegIdToServer();
        else
            stopSelf();

        // If the process is killed, the last intent is delivered again, so the upload resumes with
        // the same user id and key.
        return START_REDELIVER_INTENT;
    }

    /**
     * A connectivity receiver still waiting for the network goes with the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connectivityReceiver != null) {
            getBaseContext().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    /**
     * Upload the registration id to server
     */
    private void uploadRegIdToServer() {
        // Upload the code. if there is an error, then schedule for a retry.
        JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put("gcmRegKey", fcmRegId);

            JsonRequest request = new JsonRequest(
                    Request.Method.PUT,
                    ApiClient.getInstance().buildUrl("usersgcmupdate/" + userId),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response == null)
                                return;

                            try {
                                // Only "OK" marks success and stops the service; "ERROR" or any
                                // other status goes through the retry path.
                                if (response.getString("status").equals("OK")) {
                                    markUploadedAndStop();
                                } else {
                                    handleUploadError("Server Returned Error");
                                }
                            } catch (JSONException ex) {
                                handleUploadError(ex.toString());
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    handleUploadError("error : " + error.toString());
                }
            }
            );

            ApiClient.getInstance().addToRequestQueue(request);
        } catch (Exception ex) {
            handleUploadError("Exception while upload FCM Key to clove server" + ex.toString());
        }
    }

    /**
     * If the registration is success, mark as done.
     */
    private void markUploadedAndStop() {
        // This is the only place the flag is set true, so it reflects a confirmed server reply.
        Prefs.putValue(
                getApplicationContext(),
                AppPreferenceKey.FCM_REGISTRATION_TO_SERVER_OK, true);
        stopSelf();
    }

    /**
     * If failed, then schedule a retry if network connectivity is available,
     * else register for connectivity broadcast and then retry only when network
     * connectivity is available.
     */
    private void handleUploadError(String errorMessage) {

        // With a network, a timed retry follows. Without one, pending retries are cleared and the
        // next attempt waits for a connectivity broadcast.
        if (isNetworkAvailable()) {
            scheduleRetry();
        } else {
            handler.removeCallbacksAndMessages(null);
            registerConnectivityReceiver();
        }
    }

    /**
     * Register a connectivity broadcast and then retry to upload the registration
     * id to clove server.
     */
    private void registerConnectivityReceiver() {

        ConnectivityManager cm = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Connected means a non-null network that is both available and connected;
        // isNetworkAvailable and the receiver below use the same test.
        boolean isConnected = activeNetwork != null &&
                              activeNetwork.isAvailable() &&
                              activeNetwork.isConnected();
        // The network may have returned since the error; if so, a timed retry is used instead of
        // registering a receiver.
        if (isConnected) {
            scheduleRetry();
            return;
        }

        // An upload started by the receiver may fail again offline; the receiver it came from
        // gives way to the new one.
        if (connectivityReceiver != null) {
            getBaseContext().unregisterReceiver(connectivityReceiver);
        }
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isAvailable() &&
                        activeNetwork.isConnected();

                // Every connectivity broadcast that finds a connected network starts a new upload
                // attempt.
                if (isConnected) {
                    uploadRegIdToServer();
                }
            }
        };

        getBaseContext().registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Schedule a retry to upload the device registration id to clove server.
     */
    private void scheduleRetry() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadRegIdToServer();
            }
        }, retryDelaySeconds * 1000);
    }

    /**
     *
     * @return true, if network connectivity is available, else false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isConnected = activeNetwork != null &&
                              activeNetwork.isAvailable() &&
                              activeNetwork.isConnected();
        return isConnected;
    }
}
