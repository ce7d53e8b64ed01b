/*
 * Holds one shared fused location client for the app. requestLocationUpdates calls start first, so
 * the client always exists before updates are asked for. removeLocationUpdates does nothing until
 * a client exists, and it needs the same callback object that was registered.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * The app's one fused location client: the last known location and updates every 10 s on the
 * main thread.
 */
public class FusedLocationTracker {
    private static final long UPDATE_INTERVAL = 10000;
    private static final FusedLocationTracker instance = new FusedLocationTracker();

    /** Null until started or asked for updates. */
    public FusedLocationProviderClient fusedLocationClient;

    public static FusedLocationTracker getInstance() {
        return instance;
    }

    public void start(Context context) {
        // The application context is used so the client holds no reference to an activity.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context.getApplicationContext());
    }

    public void requestLocationUpdates(Context context, LocationCallback callback) {
        start(context);
        // Asks for high-accuracy updates every 10 000 ms (10 s); the main looper makes the
        // callback run on the main thread.
        fusedLocationClient.requestLocationUpdates(LocationRequest.create().setInterval(UPDATE_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), callback, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationCallback callback) {
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(callback);
        }
    }
}
