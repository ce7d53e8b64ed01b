package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * The device's position from Android's LocationManager, by GPS and by network.
 */
public class LocationUpdates {

    /**
     * Sends the listener the device's position from each enabled provider, as often as the mode
     * says; nothing when location is not allowed.
     */
    public static void requestUpdates(Context context, UpdateMode mode, LocationListener listener) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, mode.intervalMs, mode.distanceMeters, listener, Looper.getMainLooper());
            }
        }
    }

    /**
     * Whether location is on: GPS or network positioning enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void removeUpdates(Context context, LocationListener listener) {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
    }
}
