/*
 * Exercises the older panic map screen, PanicHandlerActivity, under Robolectric against a scripted
 * PanicScene and its server. Each test raises a panic in the scene, rebuilds the PanicAlert a
 * device would get from the scene's last push, and starts the activity with it under the
 * "panic-message-key" extra. The map and its helper markers appear only after the show-map button
 * is clicked. AppHost waits let the activity's location polls come back before assertions read the
 * screen text, the activity's fields, Prefs or the intents it started.
 */
package lanvivel.commons.panicflow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvivel.trackmydevice.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import lanvivel.commons.PanicScene;
import lanvivel.commons.R;
import lanvivel.commons.inbox.model.CloveCMPanicMessage;
import unnamed.AppPreferenceKey;
import unnamed.PanicAlert;
import unnamed.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PanicHandlerActivityTest {

    /** The alert as the pushed message carries it. */
    private static PanicAlert alertOf(Map<String, String> push) {
        // The push keeps the message as a JSON string under "payload"; its fields fill the alert
        // in constructor order, with the sixth argument fixed at true and the seventh at 0 by this
        // helper.
        CloveCMPanicMessage message = new Gson().fromJson(push.get("payload"), CloveCMPanicMessage.class);
        return new PanicAlert(message.getUserId(), message.getUserName(), message.getLatitude(), message.getLongitude(),
                message.getAddress(), true, 0, message.getPanicCode());
    }

    private static ActivityController<Activity> start(PanicAlert alert) throws Exception {
        // Returns the controller, not the activity, so a test can go on to drive newIntent and the
        // pause, stop and destroy steps.
        return AppHost.start(new Intent(AppHost.app(), PanicHandlerActivity.class).putExtra("panic-message-key", alert));
    }

    @Test
    public void oldPanicMapShowsTheNearestHelperCallsAndDrives() throws Exception {
        PanicScene scene = new PanicScene();
        // Taken before the raise so the alert has a picture; the later wait on userPhoto depends
        // on it.
        scene.ashaTakesAPicture();
        scene.raise(false);
        Intent open = new Intent(AppHost.app(), PanicHandlerActivity.class).putExtra("panic-message-key", alertOf(scene.lastPush()));
        final PanicHandlerActivity panic = (PanicHandlerActivity) AppHost.start(open).get();
        assertEquals(View.GONE, panic.findViewById(R.id.ll_bottom_bar).getVisibility());
        // While the screen is open the panic is kept in Prefs as JSON containing its code;
        // choosing exit clears that key, as the end of this test checks.
        assertTrue(Prefs.getString(AppHost.app(), AppPreferenceKey.PANIC_MESSAGE_JSON, "").contains(scene.panicCode));

        panic.findViewById(R.id.map_holder_show_map_button).performClick();
        AppHost.wait(1);
        // Markers come only after the map is shown and a poll has answered; three are expected for
        // this scene.
        AppHost.waitUntil(() -> panic.markerUsers.size() == 3);
        String screen = AppHost.screen(panic);
        assertTrue(screen, screen.contains("Asha needs help"));
        assertTrue(screen, screen.contains("Meena\n  0 mins, 0.06 kms away"));
        AppHost.waitUntil(() -> "Driving 1.6 km".equals(panic.drivingDistText.getText().toString()));
        AppHost.waitUntil(() -> panic.userPhoto.getDrawable() != null);

        panic.findViewById(R.id.bt_call).performClick();
        assertEquals("tel:+919800000001", shadowOf(panic).getNextStartedActivity().getDataString());
        panic.findViewById(R.id.bt_start_driving).performClick();
        Intent drive = shadowOf(panic).getNextStartedActivity();
        // The expected "Driving 1.6 km" above matches the great-circle distance from the saddr
        // point to the daddr point, 0.01° apart in both latitude and longitude: about 1.55 km,
        // rounded to one decimal.
        assertEquals("http://maps.google.com/maps?saddr=12.9816,77.6046&daddr=12.9716,77.5946", drive.getDataString());
        scene.server.setLocation(scene.ravi, 12.9760, 77.5990, "Richmond Road");
        AppHost.wait(10);
        // After scene.ravi moves to the point set above, a later poll must redraw the distance:
        // about 0.68 km to the same daddr point, shown as 0.7.
        AppHost.waitUntil(() -> "Driving 0.7 km".equals(panic.drivingDistText.getText().toString()));

        panic.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("Are you leaving Asha ?", ((TextView) exit.findViewById(R.id.panic_exit_dialog_info_tv)).getText().toString());
        // Choosing exit in the leave dialog finishes the screen and removes the saved panic JSON.
        exit.findViewById(R.id.panic_exit_dialog_exit_panic_button).performClick();
        assertTrue(panic.isFinishing());
        assertNull(Prefs.getString(AppHost.app(), AppPreferenceKey.PANIC_MESSAGE_JSON, null));
    }

    @Test
    public void panicEndedElsewhereClosesTheMap() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        Intent open = new Intent(AppHost.app(), PanicHandlerActivity.class).putExtra("panic-message-key", alertOf(scene.lastPush()));
        PanicHandlerActivity panic = (PanicHandlerActivity) AppHost.start(open).get();
        panic.findViewById(R.id.map_holder_show_map_button).performClick();

        // The screen must already be finishing when this call returns, with no further wait.
        scene.rescuedByMeenaIsAcknowledged();
        assertTrue(panic.isFinishing());
    }

    @Test
    public void nearestHelperGoneFromThePollIsNoLongerOffered() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        final PanicHandlerActivity panic = (PanicHandlerActivity) start(alertOf(scene.lastPush())).get();
        panic.findViewById(R.id.map_holder_show_map_button).performClick();
        AppHost.wait(1);
        AppHost.waitUntil(() -> panic.markerUsers.size() == 3);

        // locationJson holds the last poll body; emptying otherUserData and parsing it again
        // stands for a poll in which no helper is left.
        JsonObject poll = new JsonParser().parse(panic.locationJson).getAsJsonObject();
        poll.getAsJsonObject("data").add("otherUserData", new JsonArray());
        panic.parseLocations(poll.toString());
        panic.nearestUserNameText.performClick();
        // No "mydialog" fragment means the former nearest helper's name no longer opens anything.
        assertNull(panic.getFragmentManager().findFragmentByTag("mydialog"));
    }

    @Test
    public void mapOfAnAlertWithoutCoordinatesCanBeMoved() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        // Latitude and longitude are null, so the alert gives the map no position of its own.
        PanicHandlerActivity panic = (PanicHandlerActivity) start(new PanicAlert(scene.asha, "Asha", null, null, "MG Road", true, 0, scene.panicCode)).get();
        panic.findViewById(R.id.map_holder_show_map_button).performClick();
        AppHost.wait(1);

        // Moving the camera over such a map must still leave the screen showing the alert.
        panic.mapFragment.getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(PanicScene.LAT, PanicScene.LNG), 14f)));
        AppHost.wait(0);
        assertTrue(AppHost.screen(panic).contains("Asha needs help"));
    }

    @Test
    public void aNewAlertOpensItsOwnMapAndTheScreenOffLockComesBack() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        PanicScene.screenOff();
        ActivityController<Activity> panic = start(alertOf(scene.lastPush()));
        // Starting with the display off turns the lock screen off while the panic shows.
        assertFalse(PanicScene.lockScreenOn());

        // An intent without an alert is ignored and the screen stays.
        panic.newIntent(new Intent(AppHost.app(), PanicHandlerActivity.class));
        assertFalse(panic.get().isFinishing());
        panic.newIntent(new Intent(AppHost.app(), PanicHandlerActivity.class).putExtra("panic-message-key",
                new PanicAlert(scene.meena, "Meena", "12.972", "77.595", "MG Road", true, 0, "P2")));
        // A different alert finishes this screen and starts a fresh one carrying the new alert,
        // code P2.
        assertTrue(panic.get().isFinishing());
        assertEquals("P2", ((PanicAlert) shadowOf(panic.get()).getNextStartedActivity().getSerializableExtra("panic-message-key")).getPanicCode());
        panic.pause().stop().destroy();
        // Destroying the screen gives the lock screen back.
        assertTrue(PanicScene.lockScreenOn());
    }
}
