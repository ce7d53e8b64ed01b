/*
 * Stand-in for Firebase's FirebaseInstanceIdService, which cannot be had here: a plain service
 * whose onTokenRefresh FCM calls when the device's token is made or changed. A run or test calls
 * it the same way.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the device's token has been made or changed.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
