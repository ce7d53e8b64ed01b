/*
 * Checks the permission dialog's two-step button on the splash screen. The first click opens the
 * app's system details settings and relabels the button. The second click makes the splash route
 * onward to phone validation and dismisses the dialog.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import com.coveiot.android.titanwallet.R;
import com.lanvivel.trackmydevice.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionDialogFragmentTest {

    @Test
    public void takeMeThereOpensSettingsThenConfirmRoutesTheSplash() throws Exception {
        AppHost.setDevice(true, true);
        Activity splash = AppHost.launch().get();
        AppHost.wait(3);
        // Without the onboarding flag the splash's first request has code 4. Taking it here leaves
        // only what the button starts for the later checks.
        assertEquals(4, shadowOf(splash).getNextStartedActivityForResult().requestCode);
        // onboarding done meanwhile: the splash's routing now goes on to phone verification
        Prefs.putValue(splash, AppPreferenceKey.IS_APP_ONBOARDING_DONE, true);

        PermissionDialogFragment dialog = new PermissionDialogFragment();
        dialog.show(((AppCompatActivity) splash).getSupportFragmentManager(), "permissions");
        // The dialog's button is looked up only after `AppHost.wait(0)` has run following
        // `show()`.
        AppHost.wait(0);
        Button button = (Button) dialog.getDialog().findViewById(R.id.clove_take_me_there);

        button.performClick();
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + splash.getPackageName(), settings.getDataString());
        assertEquals(splash.getString(R.string.i_have_done), button.getText().toString());
        // The first click starts only the settings screen and nothing else.
        assertNull(shadowOf(splash).getNextStartedActivityForResult());

        button.performClick();
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("PhoneValidationWalletIF", next.intent.getAction());
        assertEquals(1, next.requestCode);
        AppHost.wait(0);
        // Confirming leaves the dialog no longer added to the fragment manager.
        assertFalse(dialog.isAdded());
    }
}
