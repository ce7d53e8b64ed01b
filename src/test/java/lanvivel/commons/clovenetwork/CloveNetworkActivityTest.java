/*
 * Robolectric tests of the network screen, built on the panic scene's server and users. They cover
 * sending a thinking-of-you push to an accepted connection, the offline case, and the strength and
 * progress texts worked out from stored nominees, fitness data and connections. They also check
 * that both circular grids still draw when some pictures cannot be loaded. The screen reads its
 * lists from stored preferences, so each test writes them before open starts the activity, while
 * pushes and pictures go through the scene's server.
 */
package lanvivel.commons.clovenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.lanvivel.trackmydevice.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import lanvivel.commons.PanicScene;
import lanvivel.commons.R;
import unnamed.AppPreferenceKey;
import unnamed.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloveNetworkActivityTest {

    /** Ravi's phone, with Meena as his accepted "thinking about you" connection. */
    private static PanicScene withConnection() throws Exception {
        // The connection is made both on the server, which delivers the push, and in stored
        // preferences, which the screen reads, so the two agree on one accepted connection.
        PanicScene scene = new PanicScene();
        scene.server.connectTau(scene.ravi, scene.meena);
        Prefs.putValue(AppHost.app(), AppPreferenceKey.TAU_CONNECTION_DATA_JSON, "{\"name\":\"Meena\",\"status\":\"Accepted\"}");
        return scene;
    }

    private static Activity open() throws Exception {
        return AppHost.start(new Intent(AppHost.app(), CloveNetworkActivity.class)).get();
    }

    @Test
    public void sendsThinkingOfYouToTheConnection() throws Exception {
        PanicScene scene = withConnection();
        // With location sharing on and an address stored, the pushed text should include that
        // address.
        Prefs.putValue(AppHost.app(), AppPreferenceKey.SHARE_LOCATION_STATE, true);
        Prefs.putValue(AppHost.app(), AppPreferenceKey.ADDRESS, "Indiranagar");
        Activity network = open();

        Button send = (Button) network.findViewById(R.id.btn_think_of_clover);
        assertEquals("SEND", send.getText().toString());
        // The send finishes asynchronously, so the test polls for the confirmation toast. The
        // spinner must then be gone, and the connection's first push must carry the sender and the
        // address.
        send.performClick();
        AppHost.waitUntil(() -> "Thinking of you sent to Meena".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, network.findViewById(R.id.tau_progressbar).getVisibility());
        assertTrue(scene.server.pushesTo(scene.meena).get(0).get("payload").contains("Ravi is thinking of you from Indiranagar"));
    }

    @Test
    public void offlineSendStopsTheSpinner() throws Exception {
        withConnection();
        Activity network = open();
        // Removing the active network makes the send fail at once. The toast is checked without
        // any wait, and the spinner must not stay visible.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        network.findViewById(R.id.btn_think_of_clover).performClick();
        assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, network.findViewById(R.id.tau_progressbar).getVisibility());
    }

    @Test
    public void showsHowStrongTheNetworksAre() throws Exception {
        new PanicScene();
        // Builds a JSON array of five nominees. With that, 7000 of 10000 steps and two accepted
        // connections, the screen must show the strong-network, near-target and choose-someone
        // texts.
        StringBuilder nominees = new StringBuilder("[");
        for (int i = 0; i < 5; i++) {
            nominees.append(i == 0 ? "" : ",").append("{\"userDetails\":{\"name\":\"Guardian ").append(i).append("\"}}");
        }
        Prefs.putValue(AppHost.app(), AppPreferenceKey.USER_NOMINEES_JSON, nominees.append("]").toString());
        Prefs.putValue(AppHost.app(), AppPreferenceKey.FITNESS_DATA_HASHMAP, "{\"target\":10000,\"noOfSteps\":7000}");
        Prefs.putValue(AppHost.app(), AppPreferenceKey.USER_FITNESS_ACCEPTED_CLOVERS_JSON, "[{\"id\":1,\"name\":\"Meena\"},{\"id\":2,\"name\":\"Kiran\"}]");
        Activity network = open();

        String screen = AppHost.screen(network);
        assertTrue(screen, screen.contains("Your safety network is strong."));
        assertTrue(screen, screen.contains("Good going, you and your buddies are close to the target."));
        assertTrue(screen, screen.contains("7000"));
        assertTrue(screen, screen.contains("CHOOSE SOMEONE TO THINK OF"));
    }

    /** Taps the add button in the middle of a grid; the screen it asks for, if any. */
    private static Intent tapAdd(Activity network, int grid) {
        // Sends only an ACTION_UP at the view's centre and returns the next started activity's
        // intent, or null if none. Reading the intent also takes it off the queue, so each call
        // checks a fresh tap.
        View view = network.findViewById(grid);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        return shadowOf(network).getNextStartedActivity();
    }

    @Test
    public void gridsDrawWhenSomePicturesCannotBeHad() throws Exception {
        PanicScene scene = new PanicScene();
        // A real picture is uploaded for the scene's panic user. In the nominee list one entry has
        // no picture and the other points at user id 0. In the connection list one has none and
        // the other uses the uploaded picture.
        scene.ashaTakesAPicture();
        String picture = scene.server.baseUrl() + "user/" + scene.asha;
        Prefs.putValue(AppHost.app(), AppPreferenceKey.USER_NOMINEES_JSON, "[{\"userDetails\":{\"name\":\"Kiran\"}},{\"userDetails\":{\"name\":\"Ravi\",\"dpUrl\":\"" + scene.server.baseUrl() + "user/0\"}}]");
        Prefs.putValue(AppHost.app(), AppPreferenceKey.USER_FITNESS_ACCEPTED_CLOVERS_JSON,
                "[{\"id\":1,\"name\":\"Kiran\"},{\"id\":2,\"name\":\"Asha\",\"dpUrl\":\"" + picture + "\"}]");
        ActivityController<Activity> controller = AppHost.start(new Intent(AppHost.app(), CloveNetworkActivity.class));
        Activity network = controller.get();
        // Polls until both grids answer a tap in their middle by starting a screen, which shows
        // both were laid out despite the missing pictures.
        AppHost.waitUntil(() -> tapAdd(network, R.id.fitness_circularview) != null && tapAdd(network, R.id.circcularview) != null);

        // back from adding Asha as a guardian
        Prefs.putValue(AppHost.app(), AppPreferenceKey.USER_NOMINEES_JSON, "[{\"userDetails\":{\"name\":\"Kiran\"}},{\"userDetails\":{\"name\":\"Asha\",\"dpUrl\":\"" + picture + "\"}}]");
        // The nominee list is replaced by one holding the uploaded picture; after a pause and
        // resume, the guardian grid must still answer taps.
        controller.pause().resume();
        AppHost.waitUntil(() -> tapAdd(network, R.id.circcularview) != null);
    }
}
