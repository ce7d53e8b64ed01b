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
import unnamed.DirectionsParser;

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
        if (locationGranted) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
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

    private static Application servicesApp;
    private static final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();

    /**
     * Delivers a push as FCM does: the data (and any "gcm.notification.*" keys) go to the
     * manifest's MESSAGING_EVENT service, whose onMessageReceived runs on a worker thread.
     */
    @SuppressWarnings("unchecked")
    public static void push(java.util.Map<String, String> data) throws Exception {
        forgetServicesOfEarlierRuns();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
        ResolveInfo target = app().getPackageManager().resolveService(event, 0);
        Class<? extends com.google.firebase.messaging.FirebaseMessagingService> serviceClass =
                (Class<? extends com.google.firebase.messaging.FirebaseMessagingService>) Class.forName(target.serviceInfo.name);
        final com.google.firebase.messaging.FirebaseMessagingService service = Robolectric.buildService(serviceClass, event).create().get();
        android.os.Bundle extras = new android.os.Bundle();
        for (java.util.Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        extras.putString("google.message_id", "0:" + System.nanoTime());
        extras.putString("google.sent_time", String.valueOf(System.currentTimeMillis()));
        final com.google.firebase.messaging.RemoteMessage message = new com.google.firebase.messaging.RemoteMessage(extras);
        Thread worker = new Thread(() -> service.onMessageReceived(message));
        worker.start();
        worker.join();
    }

    /**
     * Plays the system for the services the app started: each is created once (and kept running)
     * and given its start command; a service the app stopped is destroyed.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        forgetServicesOfEarlierRuns();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, services.size());
        }
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            org.robolectric.android.controller.ServiceController<?> stopped = services.remove(intent.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
    }

    /**
     * Creates the service as Android does for the first start or bind, so that a later bind gets
     * its binder; runStartedServices then gives it the start commands.
     */
    @SuppressWarnings("unchecked")
    public static <T extends android.app.Service> T createService(Class<T> serviceClass) throws ClassNotFoundException {
        runStartedServices();
        org.robolectric.android.controller.ServiceController<T> created = Robolectric.buildService(serviceClass).create();
        services.put(serviceClass.getName(), created);
        Intent intent = new Intent(app(), serviceClass);
        shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), created.get().onBind(intent));
        return created.get();
    }

    /** Services still running from an earlier test's app end with it. */
    private static void forgetServicesOfEarlierRuns() {
        if (servicesApp != app()) {
            for (org.robolectric.android.controller.ServiceController<?> running : services.values()) {
                running.destroy();
            }
            services.clear();
            servicesApp = app();
        }
    }

    /** The service of that class that runStartedServices keeps running, or null. */
    public static android.app.Service runningService(Class<? extends android.app.Service> serviceClass) {
        org.robolectric.android.controller.ServiceController<?> running = services.get(serviceClass.getName());
        return servicesApp == app() && running != null ? running.get() : null;
    }

    /** Starts the next activity the app asked for (from any screen or service), as Android does. */
    public static ActivityController<Activity> startNext() throws ClassNotFoundException {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity was started");
        }
        return start(next);
    }

    /**
     * Starts the stand-in server on 127.0.0.1 (stopping the one before) and points the app's
     * requests at it through ApiClient's setting, and the Directions requests through
     * DirectionsParser's.
     */
    public static BackendServer startServer() throws IOException {
        if (server != null) {
            server.stop();
        }
        server = BackendServer.start();
        System.setProperty(ApiClient.BASE_URL_SETTING, server.baseUrl());
        System.setProperty(DirectionsParser.BASE_URL_SETTING, server.baseUrl());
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
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
