/*
 * Drives the newer panic screen, NewPanicHandlerActivity, on a fixed 360x740 dp display against a
 * scripted PanicScene and its server. The open helper goes from the scene's push to the screen and
 * waits until the helper list holds two rows and one more AppHost wait has passed, so each test
 * that uses it starts after the first poll is shown. Tests then act through the list, the map
 * behind the switch icon, the exit dialog and the action buttons, and check what the server
 * recorded: calls, actions, the end of the panic and its rescue status. The last test checks that
 * a destroyed screen no longer reacts when the panic ends.
 */
package lanvivel.commons.panichandlernew;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.lanvivel.trackmydevice.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import lanvivel.commons.PanicScene;
import lanvivel.commons.R;
import unnamed.PanicAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class NewPanicHandlerActivityTest {

    /** From the push to the panic screen, through the alarm, until the first poll is shown. */
    private static NewPanicHandlerActivity open(PanicScene scene) throws Exception {
        final NewPanicHandlerActivity panic = (NewPanicHandlerActivity) scene.openDetails().get();
        // Waiting for two rows, not just an adapter, means the first poll's helpers are in.
        AppHost.waitUntil(() -> list(panic).getAdapter() != null && list(panic).getAdapter().getItemCount() == 2);
        AppHost.wait(1);
        return panic;
    }

    private static RecyclerView list(Activity panic) {
        return (RecyclerView) panic.findViewById(R.id.panic_handler_list_recycler_view);
    }

    private static TextView text(Dialog dialog, int id) {
        return (TextView) dialog.findViewById(id);
    }

    @Test
    public void showsWhoAnswersNearestFirstInTheListAndOnTheMap() throws Exception {
        NewPanicHandlerActivity panic = open(new PanicScene().raise(false));

        // the movement is told once the second poll's answer is in
        AppHost.waitUntil(() -> AppHost.screen(panic).contains("Asha\n  NOT moving\nSounded Alarm 00 minutes ago"));
        String screen = AppHost.screen(panic);
        assertTrue(screen, screen.contains("All angels"));
        // Nearest first: the helper 0.06 km away must come before the other one in the screen
        // text.
        assertTrue(screen, screen.indexOf("Meena") < screen.indexOf("Ravi"));
        assertTrue(screen, screen.contains("0.06 kms, NOT moving"));

        panic.findViewById(R.id.panic_handler_map_list_switch_icon_iv).performClick();
        // Three markers, one of them the needy marker checked next.
        assertEquals(3, panic.googleMap.getMarkers().size());
        Marker needy = panic.needyMarker;
        assertEquals("Asha", needy.getTitle());
        assertEquals(PanicScene.LAT, needy.getPosition().latitude, 1e-9);
        // Index 1 is taken to be the nearest helper; clicking it must open the same user popup as
        // a list row.
        Marker meena = panic.googleMap.getMarkers().get(1);
        panic.googleMap.getOnMarkerClickListener().onMarkerClick(meena);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Meena", text(popup, R.id.panic_handler_user_name_tv).getText().toString());
    }

    @Test
    public void whenThePersonGoesQuietTheMapShowsWhereTheAlarmSoundedAndHerLikeliestPlaces() throws Exception {
        PanicScene scene = new PanicScene();
        // Six earlier reports over three places: the first place three times, the second twice,
        // the third once.
        scene.server.setLocation(scene.asha, 12.9352, 77.6245, "Home");
        scene.server.setLocation(scene.asha, 12.9279, 77.6271, "Office");
        scene.server.setLocation(scene.asha, 12.9352, 77.6245, "Home");
        scene.server.setLocation(scene.asha, 12.9279, 77.6271, "Office");
        scene.server.setLocation(scene.asha, 12.9352, 77.6245, "Home");
        scene.server.setLocation(scene.asha, 12.9410, 77.6200, "Gym");
        NewPanicHandlerActivity panic = open(scene.raise(false));
        panic.findViewById(R.id.panic_handler_map_list_switch_icon_iv).performClick();
        // Right after the raise no circles are drawn.
        assertTrue(panic.googleMap.getCircles().isEmpty());

        // she moves on, and then her phone tells nothing more for six minutes
        scene.server.setLocation(scene.asha, 12.9750, 77.6000, "Ulsoor");
        scene.server.passTime(6);
        AppHost.wait(10);
        AppHost.waitUntil(() -> panic.googleMap.getCircles().size() == 3);
        List<Circle> circles = panic.googleMap.getCircles();
        // The circles follow the report counts 3, 2 and 1, and the point set after the raise is
        // not among them; the camera goes to the most reported place while the needy marker stays
        // where the alarm sounded.
        assertEquals(12.9352, circles.get(0).getCenter().latitude, 1e-9);
        assertEquals(12.9279, circles.get(1).getCenter().latitude, 1e-9);
        assertEquals(12.9410, circles.get(2).getCenter().latitude, 1e-9);
        assertEquals(12.9352, panic.googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(PanicScene.LAT, panic.needyMarker.getPosition().latitude, 1e-9);
    }

    @Test
    public void callsAGuardianSharesTheLinkAndForwardsOnlyToOthers() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        // A security agency near the alert, listed later by the call-security button.
        scene.server.addSecurityAgency("City Guards", "+918000000001", 12.975, 77.6);
        NewPanicHandlerActivity panic = open(scene);

        // The first row is the nearest helper.
        list(panic).getChildAt(0).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Meena", text(popup, R.id.panic_handler_user_name_tv).getText().toString());
        popup.findViewById(R.id.user_info_call_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Your call with Meena will be recorded.", text(confirm, R.id.dialog_message_tv).getText().toString());
        // Confirming the recorded call asks the server to connect it; the server then holds a call
        // whose receiver is that helper.
        confirm.findViewById(R.id.dialog_yes_button).performClick();
        AppHost.waitUntil(() -> "Connecting your call. You will get a ring shortly.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(scene.meena, scene.server.panic(scene.panicCode).getAsJsonArray("calls").get(0)
                .getAsJsonObject().get("receivingUserId").getAsString());

        // a guardian was alerted by the server already: nothing is forwarded to her
        popup.findViewById(R.id.user_info_share_button).performClick();
        // The toast names the guardians left out of the forward.
        assertEquals("Guardians Meena,  will not receive this forward", ShadowToast.getTextOfLatestToast());

        panic.findViewById(R.id.share_location_url_tv).performClick();
        Intent shared = shadowOf(panic).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text is the alert line followed by a tracking link on the server's base URL.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Asha needs your help.\n" + scene.server.baseUrl() + "track/"));

        panic.findViewById(R.id.call_security_button).performClick();
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Each agency is listed as its name and number on two lines.
        assertEquals("City Guards\n+918000000001",
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
    }

    @Test
    public void guardianEndsThePanicAndTheOthersAreTold() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        NewPanicHandlerActivity panic = open(scene);

        // Back press offers the exit dialog, with the person's name in capitals.
        panic.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("Are you leaving ASHA ?", text(exit, R.id.panic_exit_dialog_info_tv).getText().toString());
        Button safe = (Button) exit.findViewById(R.id.panic_exit_dialog_confirm_needy_safe_button);
        assertEquals("ASHA IS SAFE", safe.getText().toString());
        safe.performClick();
        // Confirming safe ends the panic on the server with scene.ravi, the device's user, as
        // rescuer, and the end message goes out as the second push to another guardian.
        AppHost.waitUntil(panic::isFinishing);

        assertEquals("You saved Asha", ShadowToast.getTextOfLatestToast());
        JsonObject ended = scene.server.panic(scene.panicCode);
        assertFalse(ended.get("active").getAsBoolean());
        assertEquals(scene.ravi, ended.get("rescuedBy").getAsString());
        assertEquals("PANIC_END_MESSAGE", scene.server.pushesTo(scene.meena).get(1).get("type"));
    }

    @Test
    public void panicEndedByAnotherGuardianClosesTheScreen() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        NewPanicHandlerActivity panic = open(scene);

        scene.rescuedByMeenaIsAcknowledged();
        // Finishing must already have happened when the scene's rescue call returns.
        assertTrue(panic.isFinishing());
    }

    @Test
    public void actionsAreReportedAndShownToTheGuardians() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        NewPanicHandlerActivity panic = open(scene);

        panic.findViewById(R.id.call_police_button).performClick();
        Intent call = shadowOf(panic).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Calling police dials 100 directly with ACTION_CALL.
        assertEquals("tel://100", call.getDataString());
        panic.findViewById(R.id.drive_me_to_button).performClick();
        Intent drive = shadowOf(panic).getNextStartedActivityForResult().intent;
        assertEquals("google.navigation:q=12.9716,77.5946", drive.getDataString());
        // Driving opens Google Maps navigation to the alert's point, started for a result.
        assertEquals("com.google.android.apps.maps", drive.getPackage());

        // Both actions reach the server first; a later poll then lists them in the screen as user
        // and action, in the order they were taken.
        AppHost.waitUntil(() -> scene.server.panic(scene.panicCode).getAsJsonArray("actions").size() == 2);
        AppHost.wait(10);
        AppHost.waitUntil(() -> AppHost.screen(panic).contains("Ravi: IS_DRIVING_TO_NEEDY"));
        assertTrue(AppHost.screen(panic).contains("Ravi: CALLED_POLICE\nRavi: IS_DRIVING_TO_NEEDY"));
    }

    @Test
    public void guardianNearThePersonIsAskedWhetherSheIsSafe() throws Exception {
        PanicScene scene = new PanicScene();
        // scene.ravi is put 0.00002° off, in each coordinate, the point the drive test navigates
        // to, a few metres away, which makes the screen ask at once whether the person is safe.
        scene.server.setLocation(scene.ravi, 12.97162, 77.59462, "MG Road");
        NewPanicHandlerActivity panic = open(scene.raise(false));

        Dialog asked = ShadowDialog.getLatestDialog();
        assertEquals("You are near Asha. Is Asha safe?", text(asked, R.id.instruct_user_near_to_needy_tv).getText().toString());
        asked.findViewById(R.id.yes_button).performClick();
        AppHost.waitUntil(panic::isFinishing);
        // Answering yes marks the panic RESCUED on the server and closes the screen.
        assertEquals("RESCUED", scene.server.panic(scene.panicCode).get("rescueStatus").getAsString());
    }

    @Test
    public void withoutAnAlertTheScreenCloses() throws Exception {
        Activity panic = AppHost.start(new Intent(AppHost.app(), NewPanicHandlerActivity.class)).get();
        // Without the alert extra the screen closes at once with an error toast.
        assertTrue(panic.isFinishing());
        assertEquals("Something unexpected happened. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alertWithoutNameOrPlaceCanBeLeftAndItsMapMoved() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        // Only the user id and panic code are given; name, coordinates and address are null.
        PanicAlert alert = new PanicAlert(scene.asha, null, null, null, null, true, 0, scene.panicCode);
        final NewPanicHandlerActivity panic = (NewPanicHandlerActivity) AppHost.start(
                new Intent(AppHost.app(), NewPanicHandlerActivity.class).putExtra("panic-message-key", alert)).get();
        AppHost.waitUntil(() -> list(panic).getAdapter() != null);

        panic.onBackPressed();
        // The capitalised name still appears, so it does not come from the alert's null name
        // field.
        assertEquals("Are you leaving ASHA ?", text(ShadowDialog.getLatestDialog(), R.id.panic_exit_dialog_info_tv).getText().toString());
        panic.findViewById(R.id.panic_handler_map_list_switch_icon_iv).performClick();
        panic.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(PanicScene.LAT, PanicScene.LNG), 14f));
        AppHost.wait(0);
        // The needy marker sits at the scene's point even though the alert carried no coordinates.
        assertEquals(PanicScene.LAT, panic.needyMarker.getPosition().latitude, 1e-9);
    }

    @Test
    public void screenClosedByTheSystemNoLongerFollowsThePanic() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        ActivityController<Activity> panic = scene.openDetails();
        AppHost.waitUntil(() -> list(panic.get()).getAdapter() != null);
        // Destroyed through the lifecycle while the panic is still on.
        panic.pause().stop().destroy();

        // Ending the panic now would, for a screen still polling, bring up a dialog with the
        // ok-close button.
        scene.endedBy(scene.meena);
        AppHost.wait(10);
        // the answer to a poll sent after the close would be back by now
        Thread.sleep(500);
        AppHost.wait(0);
        Dialog latest = ShadowDialog.getLatestDialog();
        // Passing means no such dialog was shown: either none at all, or one without that button.
        assertTrue(latest == null || latest.findViewById(R.id.ok_close_button) == null);
    }
}
