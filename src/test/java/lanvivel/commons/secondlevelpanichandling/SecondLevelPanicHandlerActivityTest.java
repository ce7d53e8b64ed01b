/*
 * Robolectric tests of the second-level panic screen. Each test reaches the screen by raising a
 * PanicScene at the second level and waits until the person's marker exists. One test checks the
 * marker, the camera zoom, the drive distance from a simulated device fix, the marker popup and
 * the navigation intent. Another checks that an acknowledgement made elsewhere finishes the
 * screen. The third checks that once the screen has gone back and been destroyed, no further
 * location poll moves the marker.
 */
package lanvivel.commons.secondlevelpanichandling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lanvivel.trackmydevice.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import lanvivel.commons.PanicScene;
import lanvivel.commons.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecondLevelPanicHandlerActivityTest {

    /** Through the second-level alarm to this screen, until the person's marker is on the map. */
    private static SecondLevelPanicHandlerActivity open(PanicScene scene) throws Exception {
        return (SecondLevelPanicHandlerActivity) opening(scene).get();
    }

    /**
     * Returns the controller rather than the activity, so a test can drive pause, stop and destroy
     * itself. The marker is set asynchronously, so the wait on it must come before any test reads
     * panic.marker.
     */
    private static ActivityController<Activity> opening(PanicScene scene) throws Exception {
        ActivityController<Activity> screen = scene.raise(true).openDetails();
        final SecondLevelPanicHandlerActivity panic = (SecondLevelPanicHandlerActivity) screen.get();
        AppHost.wait(10);
        AppHost.waitUntil(() -> panic.marker != null);
        return screen;
    }

    /** The map the screen's map fragment shows. */
    private static GoogleMap map(SecondLevelPanicHandlerActivity panic) {
        // A one-element array holds the map because the lambda can capture only an effectively
        // final variable. getMapAsync answers through a callback, and AppHost.wait(0) gives that
        // callback the chance to run; without it, map[0] may still be null when returned.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) panic.getSupportFragmentManager().findFragmentById(R.id.second_level_panic_handler_map_fragment))
                .getMapAsync(ready -> map[0] = ready);
        AppHost.wait(0);
        return map[0];
    }

    @Test
    public void showsThePersonAndDrivesThere() throws Exception {
        SecondLevelPanicHandlerActivity panic = open(new PanicScene());
        GoogleMap map = map(panic);

        Marker asha = panic.marker;
        // The marker sits at the scene's latitude, the same point the navigation intent below
        // targets (12.9716, 77.5946).
        assertEquals(PanicScene.LAT, asha.getPosition().latitude, 1e-9);
        assertEquals(12f, map.getCameraPosition().zoom, 0f);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9816);
        here.setLongitude(77.6046);
        LocationManager locations = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(here);
        AppHost.wait(0);
        Button drive = (Button) panic.findViewById(R.id.second_level_panic_handler_drive_button);
        // Worked distance: the simulated fix is 0.01 degrees north and 0.01 degrees east of the
        // person. That is about 1.11 km of latitude and 1.08 km of longitude at this latitude,
        // giving roughly 1.55 km.
        assertEquals("Drive 1.55 kms", drive.getText().toString());

        // Calling the map's registered marker listener directly opens the details popup. The popup
        // must show the name and the same distance as the drive button.
        map.getOnMarkerClickListener().onMarkerClick(asha);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Asha", ((TextView) popup.findViewById(R.id.panic_handler_user_name_tv)).getText().toString());
        assertTrue(((TextView) popup.findViewById(R.id.panic_handler_user_details_tv)).getText().toString()
                .startsWith("1.55 kms away"));

        drive.performClick();
        Intent navigation = shadowOf(panic).getNextStartedActivity();
        // The drive button passes the person's coordinates, not the device's, to the navigation
        // intent.
        assertEquals("google.navigation:q=12.9716,77.5946", navigation.getDataString());
    }

    @Test
    public void panicEndedElsewhereClosesTheScreen() throws Exception {
        PanicScene scene = new PanicScene();
        SecondLevelPanicHandlerActivity panic = open(scene);

        // The acknowledgement is made through the scene, not through this screen, so the screen
        // has to notice the ended panic and finish by itself.
        scene.rescuedByMeenaIsAcknowledged();
        assertTrue(panic.isFinishing());
    }

    @Test
    public void leavingWithBackStopsFollowingThePerson() throws Exception {
        PanicScene scene = new PanicScene();
        ActivityController<Activity> screen = opening(scene);
        SecondLevelPanicHandlerActivity panic = (SecondLevelPanicHandlerActivity) screen.get();
        // no poll is out when the screen closes: each poll clears the answer it is waiting for
        AppHost.waitUntil(() -> ReflectionHelpers.getField(panic, "allLocationJson") != null);
        panic.onBackPressed();
        screen.pause().stop().destroy();

        // The person is moved on the server after the destroy, so any live poll would bring these
        // coordinates to the marker.
        scene.server.setLocation(scene.asha, 12.9800, 77.6000, "Ulsoor");
        AppHost.wait(10);
        // the answer to a poll sent after the close would be back by now
        Thread.sleep(500);
        AppHost.wait(0);
        // The marker keeps the original latitude rather than 12.98, which shows no poll updated it
        // after the screen was destroyed.
        assertEquals(PanicScene.LAT, panic.marker.getPosition().latitude, 1e-9);
    }
}
