/*
 * Stand-in for Firebase's FirebaseInstanceId, which cannot be had here: the device's push token is
 * made on the device (random) the first time it is asked for, and kept in the app's preferences.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The device's push token. */
    public synchronized String getToken() {
        SharedPreferences store = application().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            store.edit().putString("token", token).apply();
        }
        return token;
    }

    /** The app's context, as Firebase takes it at the app's start. */
    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("Firebase is not initialized in this process", e);
        }
    }
}
