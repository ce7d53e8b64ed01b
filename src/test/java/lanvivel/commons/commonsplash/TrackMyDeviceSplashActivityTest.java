/*
 * Drives the splash screen under Robolectric to check where it routes once its logo has played.
 * Each test sets the device with AppHost.setDevice, launches the splash, advances time with
 * AppHost.wait and reads the next start from the activity's shadow. The first argument of
 * setDevice controls GPS, since false shows the enable-GPS dialog. The second controls the
 * location permission, since false leads to a permission request. Flags saved in Prefs choose the
 * step, and each step's result is fed back with receiveResult so the splash can save that step's
 * flag and route on.
 */
package lanvivel.commons.commonsplash;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.coveiot.android.titanwallet.R;
import com.lanvivel.trackmydevice.AppHost;
import com.lanvivel.trackmydevice.CloveApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppPreferenceKey;
import unnamed.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackMyDeviceSplashActivityTest {

    /**
     * Launches a new splash, lets three units pass so the logo ends, and returns the step it
     * started for a result. The result is null if nothing was started that way.
     */
    private ShadowActivity.IntentForResult startAndRoute() throws Exception {
        Activity splash = AppHost.launch().get();
        AppHost.wait(3);
        return shadowOf(splash).getNextStartedActivityForResult();
    }

    @Test
    public void firstStartAsksForOnboarding() throws Exception {
        AppHost.setDevice(true, true);
        assertTrue(AppHost.app() instanceof CloveApplication);
        Activity splash = AppHost.launch().get();
        assertTrue(splash instanceof TrackMyDeviceSplashActivity);
        AppHost.wait(3);
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        // With no flags saved, the first step is onboarding, asked for with request code 4.
        assertEquals("CloveOnboardingWalletIF", next.intent.getAction());
        assertEquals(4, next.requestCode);
    }

    @Test
    public void routesBySavedFlags() throws Exception {
        AppHost.setDevice(true, true);
        Prefs.putValue(AppHost.app(), AppPreferenceKey.IS_APP_ONBOARDING_DONE, true);
        // With only onboarding saved, the splash skips it and asks for phone validation with
        // request code 1.
        ShadowActivity.IntentForResult next = startAndRoute();
        assertEquals("PhoneValidationWalletIF", next.intent.getAction());
        assertEquals(1, next.requestCode);

        // Flags add up across launches because each new splash reads the same Prefs: onboarding
        // plus signup now routes to pairing, with request code 3.
        Prefs.putValue(AppHost.app(), AppPreferenceKey.IS_SIGNUP_DONE, true);
        next = startAndRoute();
        assertEquals("ClovePairWalletIF", next.intent.getAction());
        assertEquals(3, next.requestCode);

        Prefs.putValue(AppHost.app(), AppPreferenceKey.IS_BT_PAIRING_DONE, true);
        // With all three flags saved, the main screen is started with a plain start rather than
        // for a result, so it is read with getNextStartedActivity, and the splash finishes itself.
        Activity splash = AppHost.launch().get();
        AppHost.wait(3);
        assertEquals("physicalwalletscreen", shadowOf(splash).getNextStartedActivity().getAction());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void stepResultSavesItsFlagAndRoutesOn() throws Exception {
        AppHost.setDevice(true, true);
        Activity splash = AppHost.launch().get();
        AppHost.wait(3);
        ShadowActivity.IntentForResult onboarding = shadowOf(splash).getNextStartedActivityForResult();
        // RESULT_OK for the onboarding request makes the same splash save IS_APP_ONBOARDING_DONE
        // and ask for phone validation (code 1) without a new launch.
        shadowOf(splash).receiveResult(onboarding.intent, Activity.RESULT_OK, null);
        assertTrue(Prefs.getBoolean(splash, AppPreferenceKey.IS_APP_ONBOARDING_DONE, false));
        assertEquals(1, shadowOf(splash).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void leavingBeforeTheLogoEndsAsksForNothing() throws Exception {
        AppHost.setDevice(true, true);
        // the logo's fade does not move the clock on by itself
        ShadowChoreographer.setPaused(true);
        ActivityController<Activity> controller = AppHost.launch();
        // Back is pressed and the activity destroyed while the paused fade has not ended; after
        // the wait, the test checks that no step was opened by the routing the logo would have led
        // to.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        AppHost.wait(3);
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void gpsOffShowsTheEnableGpsDialog() throws Exception {
        AppHost.setDevice(false, true);
        Activity splash = AppHost.launch().get();
        AppHost.wait(3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.message is the view AlertDialog uses for its text, so this compares the
        // shown message with the app's enable-GPS string.
        assertEquals(splash.getString(R.string.enablle_gps_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // While the GPS dialog waits for the user, no screen is started.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void permissionDeniedForGoodClosesWithToast() throws Exception {
        AppHost.setDevice(true, false);
        Activity splash = AppHost.launch().get();
        AppHost.wait(3);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by hand with request code 11. Without the permissionStatus entry
        // set in the next test, it shows the refusal toast and finishes the splash.
        splash.onRequestPermissionsResult(11, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(splash.getString(R.string.unable_to_get_permission_text), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void returnFromAppSettingsWithPermissionRoutesOnce() throws Exception {
        AppHost.setDevice(true, false);
        // asked before and denied for good: the dialog offers the app's settings
        AppHost.app().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE).edit()
                .putBoolean(Manifest.permission.ACCESS_FINE_LOCATION, true).commit();
        ActivityController<Activity> controller = AppHost.launch();
        Activity splash = controller.get();
        AppHost.wait(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.wait(1);
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(22, settings.requestCode);

        // The splash is paused and stopped while settings is in front, as on a device, and the
        // permission is granted meanwhile.
        controller.pause().stop();
        AppHost.setDevice(true, true);
        // The result passed back is RESULT_CANCELED, so only the now-granted permission can let
        // the splash route on.
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Routing happens on the way back to resumed: the splash stays open and asks for
        // onboarding with code 4.
        controller.restart().resume();
        assertFalse(splash.isFinishing());
        ShadowActivity.IntentForResult onboarding = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(4, onboarding.requestCode);

        controller.pause().stop();
        shadowOf(splash).receiveResult(onboarding.intent, Activity.RESULT_OK, null);
        controller.restart().resume();
        // After onboarding's OK, phone validation is the one new start; the null on the second
        // read shows the resume did not route a second time.
        assertEquals(1, shadowOf(splash).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(splash).getNextStartedActivityForResult());
    }
}
