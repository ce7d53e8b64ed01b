package com.lanvivel.trackmydevice;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import unnamed.ApiClient;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the start and the tests: the device's GPS and permission state, the
 * launcher's start, the stand-in server, the passing of time, and reading what a screen shows.
 */
public class AppHost {
    private static BackendServer server;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setDevice(boolean gpsOn, boolean locationGranted) {
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        if (locationGranted)
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        else
            shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts the activity that the manifest names as launcher, as the home screen does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (ActivityController<Activity>) Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Starts the activity that the manifest resolves for a started intent, as Android does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> start(Intent intent) throws ClassNotFoundException {
        ResolveInfo target = app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
        return (ActivityController<Activity>) Robolectric.buildActivity(activity, new Intent(intent)).setup();
    }

    public static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Starts the stand-in server on 127.0.0.1 (stopping the one before) and points the app's
     * requests at it through ApiClient's setting.
     */
    public static BackendServer startServer() throws IOException {
        if (server != null)
            server.stop();
        server = BackendServer.start();
        System.setProperty(ApiClient.BASE_URL_SETTING, server.baseUrl());
        ApiClient.reset();
        return server;
    }

    /**
     * Runs the main thread's work, answers from the server included, until the condition holds
     * (at most 10 s of real time).
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The activity and the texts it shows. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
