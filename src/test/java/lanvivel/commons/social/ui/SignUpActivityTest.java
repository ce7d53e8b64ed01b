/*
 * Robolectric test of the sign-up form in both modes. In new-profile mode the test gets a code
 * straight from the server, stores the number and an auth token, and uses IntentLauncher to build
 * the start intent. It then checks the form's validation order, a gallery photo that goes through
 * the cropper, and the user the server creates. In edit mode the same intent builder reopens the
 * form for that user with no code, changes the name, and checks that the server's stored address
 * is saved in preferences.
 */
package lanvivel.commons.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.coveiot.android.titanwallet.R;
import com.google.gson.JsonObject;
import com.lanvivel.trackmydevice.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import backend.BackendServer;
import lanvivel.commons.social.server.SignUpType;
import unnamed.AppPreferences;
import unnamed.IntentLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
    private static final String NUMBER = "+919876543210";
    /**
     * The device id that the launcher passes in and the created user must carry back.
     */
    private static final String WALLET = "C4:64:E3:10:20:30";

    /**
     * Nothing in the app starts this screen; it is started with the intent that
     * IntentLauncher.startSignupActionWithDevice builds, on a phone whose number is verified.
     */
    @Test
    public void manualFormCreatesTheUserWithItsNameEmailAndPhotoAndThenEditsIt() throws Exception {
        BackendServer server = AppHost.startServer();
        // Calling the server's verification endpoint directly produces a code for the number
        // without going through the phone screen.
        new URL(server.baseUrl() + "phoneNoVerification/" + NUMBER).openStream().close();
        String otp = server.lastOtp(NUMBER);
        AppPreferences.saveUserPhoneNo(AppHost.app(), NUMBER);
        // The auth token is the Base64 of number, colon and code, with no line breaks.
        AppPreferences.saveAuthToken(AppHost.app(), Base64.encodeToString((NUMBER + ":" + otp).getBytes(), Base64.NO_WRAP));
        // A bare activity only captures the intent that IntentLauncher starts for a result.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        IntentLauncher.startSignupActionWithDevice(caller, SignUpType.NEW_PROFILE, otp, false, WALLET, 7);
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        SignUpActivity activity = (SignUpActivity) AppHost.start(request.intent).get();
        assertEquals(activity.getString(R.string.profile), activity.getTitle().toString());

        activity.findViewById(R.id.btn_manual_signup).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.manual_signup_container).getVisibility());
        View signUp = activity.findViewById(R.id.sign_up_button);
        signUp.performClick();
        // The name is checked before the picture, so an empty form reports the name first.
        assertEquals("Please Enter Name", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.sign_up_name)).setText("Ravi Kumar");
        ((EditText) activity.findViewById(R.id.sign_up_email)).setText("ravi@example.com");
        signUp.performClick();
        assertEquals("Please add a profile picture", ShadowToast.getTextOfLatestToast());
        // Validation fails before any request, so the progress view stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.sign_in_progressContainer).getVisibility());

        // the photo: picked from the gallery, cropped by the cropper the activity started
        activity.findViewById(R.id.sign_in_camera).performClick();
        // Item 1 of the photo dialog is the gallery. It leads to a pick request, and its result
        // leads to a crop request.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        File picked = new File(activity.getCacheDir(), "gallery.jpg");
        // A square 400 by 400 picture, written as JPEG into the cache directory and returned as a
        // file Uri.
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picked));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        Activity cropper = AppHost.start(crop.intent).get();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertNotNull(((ImageView) activity.findViewById(R.id.sign_in_camera_imageview)).getDrawable());

        signUp.performClick();
        // The user id is stored once the server answers. The extra wait lets the activity finish.
        AppHost.waitUntil(() -> AppPreferences.getUserId(activity) != null);
        AppHost.wait(1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JsonObject user = server.userByMobile(NUMBER);
        assertEquals("Ravi Kumar", user.get("name").getAsString());
        assertEquals("ravi@example.com", user.get("emailId").getAsString());
        // The device id given to the launcher ends up in the user record under cloveDeviceBleId.
        assertEquals(WALLET, user.get("cloveDeviceBleId").getAsString());
        assertTrue(user.has("dpUrl"));
        // The new user had no location on the server, so the address is saved as an empty string.
        assertEquals("", AppPreferences.getAddress(activity));

        // the same form edits the profile, with no code; the answer brings the address the server holds
        server.setLocation(user.get("id").getAsString(), 12.9784, 77.6408, "Indiranagar");
        IntentLauncher.startSignupActionWithDevice(caller, SignUpType.EDIT_PROFILE, null, true, WALLET, 8);
        SignUpActivity edit = (SignUpActivity) AppHost.start(shadowOf(caller).getNextStartedActivityForResult().intent).get();
        // The edit form loads the existing photo asynchronously, so the test waits for it before
        // changing the name.
        AppHost.waitUntil(() -> ((ImageView) edit.findViewById(R.id.sign_in_camera_imageview)).getDrawable() != null);
        ((EditText) edit.findViewById(R.id.sign_up_name)).setText("Ravi K");
        edit.findViewById(R.id.sign_up_button).performClick();
        // The stored user data is updated from the edit's answer. The wait ends once the new name
        // is there.
        AppHost.waitUntil(() -> "Ravi K".equals(AppPreferences.getUserData(edit).getName()));
        AppHost.wait(1);
        assertTrue(edit.isFinishing());
        assertEquals("Indiranagar", AppPreferences.getAddress(edit));
    }
}
