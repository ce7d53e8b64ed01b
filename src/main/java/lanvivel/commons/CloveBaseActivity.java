package lanvivel.commons;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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

    /**
     * Shows the title in the action bar, whether the toolbar is set up before or after.
     */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Makes the layout's toolbar this screen's action bar.
     */
    public void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /**
     * Shows the back arrow on the action bar; a tap on it is handled by onOptionsItemSelected.
     */
    public void setupActionBarHome() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Called by screens with a base layout once its views are found, before the toolbar is
     * installed; a screen finds its own further views here.
     */
    public void initBaseViews() {
    }

    /**
     * Whether the screen handled a tap on the toolbar's back arrow itself (e.g. by stepping back
     * one page). When it did not, the tap is a back press.
     */
    public boolean consumeBackPress() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!consumeBackPress()) {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
