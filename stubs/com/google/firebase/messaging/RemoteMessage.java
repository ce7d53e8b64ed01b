/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a push as FCM hands it to the app, read
 * from the extras FCM delivers (the sender's data keys, "google.message_id", "google.sent_time",
 * and "gcm.notification.title"/"gcm.notification.body" for a notification message).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /** The sender's data: every extra that is not FCM's own. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("collapse_key")) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        return data;
    }

    public String getMessageId() {
        return extras.getString("google.message_id");
    }

    /** Milliseconds since the epoch at which the sender sent the message, or 0. */
    public long getSentTime() {
        Object sentTime = extras.get("google.sent_time");
        return sentTime == null ? 0 : Long.parseLong(String.valueOf(sentTime));
    }

    /** The notification part, or null for a data message. */
    public Notification getNotification() {
        if (!extras.containsKey("gcm.notification.title") && !extras.containsKey("gcm.notification.body")) {
            return null;
        }
        return new Notification(extras.getString("gcm.notification.title"), extras.getString("gcm.notification.body"));
    }

    /** The notification part of a message. */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
