/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which cannot be had here: a
 * plain service whose onMessageReceived receives each push. FCM calls it on a worker thread for
 * every data message (and for a notification message while the app is in the foreground); a run
 * or test delivers a push the same way, by calling onMessageReceived with a RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called for each push message received.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
