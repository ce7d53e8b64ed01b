package unnamed;

import android.app.Activity;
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
     * Fades the view's alpha from one value to another over the given time, and keeps the end
     * value.
     */
    public static void fadeIn(View view, float from, float to, long durationMs) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(durationMs);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    public static boolean checkPlayServices(Activity activity) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }
}
