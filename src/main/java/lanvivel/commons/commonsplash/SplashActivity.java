package lanvivel.commons.commonsplash;

import android.app.Application;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.CloveCommonApplication;

/**
 * Common splash of the commons modules; the wallet app uses TrackMyDeviceSplashActivity, so only
 * the variant lookup is used from here.
 */
public class SplashActivity extends CloveBaseActivity {

    public static CloveCommonApplication.ApplicationType getApplicationType(Application application) {
        return ((CloveCommonApplication) application).getApplicationType();
    }
}
