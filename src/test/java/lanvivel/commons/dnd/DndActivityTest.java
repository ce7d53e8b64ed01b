/*
 * Checks the DND step, opened through IntentLauncher.startDndActivity from a bare caller activity.
 * Skipping needs a confirmed warning, and calling needs CALL_PHONE. Both of these paths end with
 * RESULT_OK and IS_DND_SHOWN saved. The tests click the view buttons and dialog buttons directly
 * and advance time with AppHost.wait.
 */
package lanvivel.commons.dnd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.coveiot.android.titanwallet.R;
import com.lanvivel.trackmydevice.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AppPreferenceKey;
import unnamed.IntentLauncher;
import unnamed.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DndActivityTest {

    /** Starts the DND step the way IntentLauncher does, from a plain caller screen. */
    private Activity startDnd() throws Exception {
        // A bare Activity is the caller; its shadow records the intent IntentLauncher starts, and
        // that exact intent is then launched through AppHost.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        IntentLauncher.startDndActivity(caller, 6);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return AppHost.start(intent).get();
    }

    @Test
    public void skipThenOkReturnsOkAndSavesTheFlag() throws Exception {
        Activity dnd = startDnd();
        // Cancel on the warning stays on the step
        dnd.findViewById(R.id.skip_dnd).performClick();
        // The latest alert dialog is the skip warning; its negative button closes only the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // wait(0) gives work posted by the click a turn before the finishing check.
        AppHost.wait(0);
        assertFalse(dnd.isFinishing());

        dnd.findViewById(R.id.skip_dnd).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // A second skip shows the warning again, and its message is checked against dnd_warning
        // before it is confirmed.
        assertEquals(dnd.getString(R.string.dnd_warning), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.wait(0);
        assertTrue(dnd.isFinishing());
        // Confirming finishes the step with RESULT_OK and records IS_DND_SHOWN in Prefs.
        assertEquals(Activity.RESULT_OK, shadowOf(dnd).getResultCode());
        assertTrue(Prefs.getBoolean(dnd, AppPreferenceKey.IS_DND_SHOWN, false));
    }

    @Test
    public void callWithPermissionPlacesTheCallAndReturnsAfterFiveSeconds() throws Exception {
        // CALL_PHONE is granted on the application before the step starts, so the click places
        // ACTION_CALL at once.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        Activity dnd = startDnd();
        dnd.findViewById(R.id.call_dnd).performClick();
        Intent call = shadowOf(dnd).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call target is a tel: URI holding the number the step dials.
        assertEquals("tel:00000000000", call.getDataString());
        // wait(4) and then wait(1) pin the finish: still open after four units, finished with
        // RESULT_OK and the flag saved at five.
        AppHost.wait(4);
        assertFalse(dnd.isFinishing());
        AppHost.wait(1);
        assertTrue(dnd.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dnd).getResultCode());
        assertTrue(Prefs.getBoolean(dnd, AppPreferenceKey.IS_DND_SHOWN, false));
    }

    @Test
    public void callWithoutPermissionAsksForItAndPlacesNoCall() throws Exception {
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        Activity dnd = startDnd();
        dnd.findViewById(R.id.call_dnd).performClick();
        // With CALL_PHONE denied, the click requests it, and Robolectric records the request under
        // ACTION_REQUEST_PERMISSIONS as a started activity.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(dnd).getLastRequestedPermission().requestedPermissions[0]);
        // the only screen started is the system's permission prompt, no call
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(dnd).getNextStartedActivity().getAction());
        assertNull(shadowOf(dnd).getNextStartedActivity());
        // Even after five units the step stays open; the timed finish seen after a placed call
        // does not begin without one.
        AppHost.wait(5);
        assertFalse(dnd.isFinishing());
    }
}
