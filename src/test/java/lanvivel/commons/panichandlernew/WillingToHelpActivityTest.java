/*
 * Tests the screen that asks a user near a panic whether they will help, started with the panic
 * code and the distance in metres as extras. The yes and no buttons send an answer that the server
 * stores under scene.ravi in the panic's helpResponses, and the tests read that value back.
 * Further tests cover a send that fails with the server stopped, and giving back the lock screen
 * when the screen was started with the display off.
 */
package lanvivel.commons.panichandlernew;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.lanvivel.trackmydevice.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lanvivel.commons.PanicScene;
import lanvivel.commons.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WillingToHelpActivityTest {

    /** A user near a panic is asked whether they will help. */
    private static Activity ask(PanicScene scene, float meters) throws Exception {
        return asking(scene, meters).get();
    }

    private static ActivityController<Activity> asking(PanicScene scene, float meters) throws Exception {
        Intent ask = new Intent(AppHost.app(), WillingToHelpActivity.class);
        ask.putExtra("panic-code", scene.panicCode);
        // Sent as a float; the screen shows 2500 as "2.5 kms" and 300 as "300.0 meters".
        ask.putExtra("distance-to-needy-in-meters", meters);
        return AppHost.start(ask);
    }

    private static int answerOf(PanicScene scene) {
        // Reads the stored answer for scene.ravi, the user this device acts as.
        return scene.server.panic(scene.panicCode).getAsJsonObject("helpResponses").get(scene.ravi).getAsInt();
    }

    @Test
    public void acceptingJoinsTheHelpers() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        Activity asked = ask(scene, 2500);
        assertTrue(AppHost.screen(asked).contains("Someone 2.5 kms from you needs help."));

        asked.findViewById(R.id.willing_to_help_yes_button).performClick();
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // Yes is stored as 1 and, unlike no, leaves the screen open behind a follow-up dialog.
        assertEquals(1, answerOf(scene));
        assertFalse(asked.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // That dialog's negative button is what closes the screen.
        AppHost.wait(0);
        assertTrue(asked.isFinishing());
    }

    @Test
    public void refusingClosesAtOnce() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        Activity asked = ask(scene, 300);
        assertTrue(AppHost.screen(asked).contains("Someone 300.0 meters from you needs help."));

        asked.findViewById(R.id.willing_to_help_no_button).performClick();
        AppHost.waitUntil(asked::isFinishing);
        // No is stored as 2 and the screen closes with a confirmation toast.
        assertEquals(2, answerOf(scene));
        assertEquals("Your response is recorded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerKeepsTheQuestionOpen() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        Activity asked = ask(scene, 300);
        // With the server stopped, the maybe answer fails, shows the generic error toast and keeps
        // the question open.
        scene.server.stop();

        asked.findViewById(R.id.willing_to_help_maybe_button).performClick();
        AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something unexpected happened. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(asked.isFinishing());
    }

    @Test
    public void askingWithTheScreenOffGivesTheLockScreenBackWhenClosed() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        PanicScene.screenOff();
        ActivityController<Activity> asked = asking(scene, 300);
        // Started with the display off, the screen turns the lock screen off; destroying it turns
        // it back on.
        assertFalse(PanicScene.lockScreenOn());

        asked.pause().stop().destroy();
        assertTrue(PanicScene.lockScreenOn());
    }
}
