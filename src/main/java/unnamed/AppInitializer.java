package unnamed;

import android.app.Application;

/**
 * Start-up hook for the app's modules. The wallet app starts its services from its screens, so
 * there is nothing to start here.
 */
public class AppInitializer {

    public static void init(Application application) {
    }
}
