package unnamed;

import android.util.Log;

/**
 * Logs each notification received from a wallet.
 */
public class NotificationLogger {
    private static final String TAG = "NotificationLogger";
    private static int count;

    public static synchronized void log() {
        count++;
        Log.d(TAG, "wallet notification " + count);
    }
}
