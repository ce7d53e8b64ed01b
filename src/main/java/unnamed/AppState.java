package unnamed;

import android.content.Context;

/**
 * Start-up hook for app-wide state. The wallet app keeps all of its state in AppPreferences, so
 * there is nothing to load here.
 */
public class AppState {

    public static void init(Context context) {
    }
}
