package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Small helpers shared by the screens.
 */
public class AppUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Logs an analytics event with the params collected by the builder.
     */
    public static void logEvent(String action, EventParamsBuilder params) {
        FirebaseAnalytics analytics = AnalyticsTracker.getInstance().getFirebaseAnalytics();
        if (analytics != null)
            analytics.logEvent(action, params.build());
    }

    /**
     * Logs an analytics event about a screen's component.
     */
    public static void logEvent(AnalyticsEvent event, String description, String componentName, String componentType) {
        AnalyticsTracker.getInstance().logEvent(event, description, componentName, componentType);
    }

    /**
     * Whether the device has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Fades the view's alpha from one value to another over the given time, and keeps the end
     * value.
     */
    public static void fadeIn(View view, float from, float to, long durationMs) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(durationMs);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * The size in pixels of the given density-independent pixels on this screen.
     */
    public static int dpToPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean checkPlayServices(Activity activity) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }
}
