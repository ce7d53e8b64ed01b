package unnamed;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import lanvivel.commons.model.server.UserDataModel;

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
        if (analytics != null) {
            analytics.logEvent(action, params.build());
        }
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

    /**
     * Whether the text has the form of an e-mail address.
     */
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * The date as yyyy-MM-dd; the month counts from 0, as the date picker gives it.
     */
    public static String formatDate(int year, int month, int day) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The time now as the server writes times: yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC.
     */
    public static String getTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // ---- wallet

    /**
     * Whether the device's Bluetooth adapter is on; false without one.
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null && manager.getAdapter() != null && manager.getAdapter().isEnabled();
    }

    /**
     * Whether the app may read the fine location.
     */
    public static boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(AppContextHolder.getInstance().getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The local time now as it is shown to the user, e.g. "05 Mar 2019, 04:30 PM".
     */
    public static String getCurrentDateTime() {
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date());
    }

    /**
     * Compares two dotted versions part by part as numbers ("1.1.9" is older than "1.1.21"):
     * negative, zero or positive as the first is older, the same or newer; null when either is not
     * a version.
     */
    public static Integer compareVersions(String version, String other) {
        if (isNullOrEmpty(version) || isNullOrEmpty(other)) {
            return null;
        }
        String[] parts = version.trim().split("\\."), otherParts = other.trim().split("\\.");
        try {
            for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
                int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
                int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
                if (part != otherPart) {
                    return part < otherPart ? -1 : 1;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return 0;
    }

    /**
     * A date as the server keeps it (yyyy-MM-dd) in the form the screens show (d/M/yyyy).
     */
    public static String convertDateFormat(String date) throws ParseException {
        return new SimpleDateFormat("d/M/yyyy", Locale.US)
                .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
    }

    /**
     * Shows the stored user's profile picture in the view.
     */
    public static void loadProfileImage(Activity activity, ImageView imageView) {
        UserDataModel userData = AppPreferences.getUserData(activity);
        if (userData != null) {
            ImageLoader.loadImage(activity, imageView, userData.getDpUrl());
        }
    }

    public static boolean checkPlayServices(Activity activity) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }
}
