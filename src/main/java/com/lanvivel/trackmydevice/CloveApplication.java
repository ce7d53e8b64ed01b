/*
 * Sets up process-wide services when the app starts: crash reporting through Fabric and
 * Crashlytics, a shared context holder, analytics, app state, general initialisation and an
 * activity lifecycle tracker. It then tags crash reports with the stored user id. It also reports
 * its application type to the shared base class, and installs MultiDex as soon as a base context
 * is attached.
 */
package com.lanvivel.trackmydevice;

import android.content.Context;

import lanvivel.commons.CloveCommonApplication;

import com.crashlytics.android.Crashlytics;

import unnamed.AppInitializer;
import unnamed.AppPreferences;
import unnamed.AppState;
import unnamed.ActivityTracker;
import unnamed.AnalyticsTracker;
import unnamed.AppContextHolder;
import android.support.multidex.MultiDex;
import io.fabric.sdk.android.Fabric;

/**
 * The base application of the app.
 */
public class CloveApplication extends CloveCommonApplication {

    static int launchCount = 0;
    static int instanceCount = 0;
    private long firstTimestamp = -1;
    private long lastTimestamp = -1;

    String[] healthCheckUrls = {"https://api.wearco.example:10675/service/health",
            "https://ap2.wearco.example:10675/service/health",
            "https://api.bandnet.example:10675/service/health",
            "https://ap2.bandnet.example:10675/service/health"};

    @Override
    public void onCreate() {
        super.onCreate();
        // Crashlytics is started before the rest, so the Crashlytics.setUserIdentifier call at the
        // end of onCreate runs against an initialised kit.
        Fabric.with(this, new Crashlytics());

        AppContextHolder.getInstance().setContext(this);
        AnalyticsTracker.getInstance().initialize(getApplicationContext());
        AppState.init(getApplicationContext());
        AppInitializer.init(this);
        registerActivityLifecycleCallbacks(new ActivityTracker());
        // If reading the user id or setting it fails, the stack trace is printed and ignored, so
        // startup still finishes.
        try {
            Crashlytics.setUserIdentifier(AppPreferences.getUserId(this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public CloveCommonApplication.ApplicationType getApplicationType() {
        return CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes held in secondary dex files can
        // load on platforms without native multidex support.
        MultiDex.install(this);
    }

}
