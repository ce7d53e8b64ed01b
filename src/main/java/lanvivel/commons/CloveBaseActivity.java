package lanvivel.commons;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Base activity of the commons screens: names the screen for analytics and builds the toasts the
 * screens show.
 */
public class CloveBaseActivity extends AppCompatActivity {

    /**
     * The name under which analytics events of this screen are logged.
     */
    public String getScreenName() {
        return getClass().getSimpleName();
    }

    public static Toast makeToast(Context context, String message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast makeToastFromResource(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
