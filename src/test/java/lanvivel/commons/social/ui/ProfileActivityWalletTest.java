/*
 * Robolectric tests of the profile wizard that the splash opens after phone verification and
 * manual sign-in. Each test starts from a full pass through splash, phone entry, OTP and the
 * sign-in choice, with every result handed back to the splash by hand. The tests then walk the
 * wizard's pages (name, e-mail, gender, date of birth, picture) through shared helpers, which type
 * values, tap Next and idle the main looper. They check each page's validation, the user the test
 * BackendServer creates, the result codes the splash acts on, recreation, the back paths, camera
 * permission and a refusal from the server. The wizard, splash and server fields are rebuilt
 * before every test.
 */
package lanvivel.commons.social.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.coveiot.android.titanwallet.R;
import com.google.gson.JsonObject;
import com.lanvivel.trackmydevice.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import backend.BackendServer;
import unnamed.AppPreferenceKey;
import unnamed.AppPreferences;
import unnamed.OtpDoneFragment;
import unnamed.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityWalletTest {
    private static final String NUMBER = "+919876543210";

    /**
     * Backend started fresh in setup. Tests read the stored user and the last OTP from it, and can
     * add a conflicting user.
     */
    private BackendServer server;
    private Activity splash;
    /**
     * Kept so the wizard's final result can be returned to the splash through the same request
     * intent.
     */
    private ShadowActivity.IntentForResult profileRequest;
    /**
     * Kept alongside the activity so a test can recreate the wizard. After recreate, the wizard
     * field must be reassigned.
     */
    private ActivityController<Activity> wizardController;
    private FragmentActivity wizard;

    /**
     * From the app's start: the phone number is verified with the server's code, the user fills
     * in the profile manually, and the splash starts the profile wizard.
     */
    @Before
    public void startTheWizardAfterManualSignIn() throws Exception {
        server = AppHost.startServer();
        // The onboarding flag is set before launch, so the splash moves on to phone verification.
        AppHost.setDevice(true, true);
        Prefs.putValue(AppHost.app(), AppPreferenceKey.IS_APP_ONBOARDING_DONE, true);
        splash = AppHost.launch().get();
        AppHost.wait(3);
        ShadowActivity.IntentForResult phoneRequest = shadowOf(splash).getNextStartedActivityForResult();
        FragmentActivity phone = (FragmentActivity) AppHost.start(phoneRequest.intent).get();
        ((EditText) phone.findViewById(R.id.mobileNoEditText)).setText("9876543210");
        phone.findViewById(R.id.sendOtpButton).performClick();
        // The OTP is sent asynchronously, so the wait covers both the server having a code and the
        // PIN field being on screen.
        AppHost.waitUntil(() -> server.lastOtp(NUMBER) != null && phone.findViewById(R.id.txt_pin_entry) != null);
        ((EditText) phone.findViewById(R.id.txt_pin_entry)).setText(server.lastOtp(NUMBER));
        phone.findViewById(R.id.nextImageView).performClick();
        AppHost.waitUntil(() -> phone.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof OtpDoneFragment);
        AppHost.wait(4);
        // Robolectric does not pass results between activities, so each result code and intent is
        // relayed to the splash by hand.
        shadowOf(splash).receiveResult(phoneRequest.intent, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());

        ShadowActivity.IntentForResult socialRequest = shadowOf(splash).getNextStartedActivityForResult();
        Activity signIn = AppHost.start(socialRequest.intent).get();
        signIn.findViewById(R.id.manualSignupButton).performClick();
        shadowOf(splash).receiveResult(socialRequest.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

        profileRequest = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("CloveProfileDetailsWalletIF", profileRequest.intent.getAction());
        // Request code 2 for the profile wizard. Later the splash uses 3 for pairing and 5 for
        // returning to social sign-in.
        assertEquals(2, profileRequest.requestCode);
        wizardController = AppHost.start(profileRequest.intent);
        wizard = (FragmentActivity) wizardController.get();
        assertTrue(wizard instanceof ProfileActivityWallet);
    }

    private Fragment step() {
        // The fragment shown in the container is the current page; it is null if no page is
        // attached.
        return wizard.getSupportFragmentManager().findFragmentById(R.id.containerLayout);
    }

    private void type(int id, String text) {
        ((EditText) wizard.findViewById(id)).setText(text);
    }

    private void tapNext() {
        wizard.findViewById(R.id.nextButton).performClick();
        // Idling runs the page change and any toast that the click posted, so the checks that
        // follow see the new state.
        ShadowLooper.idleMainLooper();
    }

    private String toast() {
        // Returns the text of the most recent toast in the test, so a check only means something
        // if the step just shown a new one.
        return ShadowToast.getTextOfLatestToast();
    }

    /** A picture as a gallery or camera would hand it over: 600 x 300 pixels. */
    private static void writePicture(OutputStream out) throws Exception {
        Bitmap picture = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        // A solid colour, so the JPEG decodes to a real image. At 600 by 300 its 2:1 shape differs
        // from the crop's ratio.
        picture.eraseColor(0xFF3366CC);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The stream is closed here, so the file or provider entry is complete before the wizard
        // reads it.
        out.close();
    }

    /** Name, e-mail, gender and date of birth filled in, up to the picture step. */
    private void fillInUpToThePicture() {
        type(R.id.nameEditText, "Asha Rao");
        tapNext();
        type(R.id.emailEditText, "asha@example.com");
        tapNext();
        wizard.findViewById(R.id.maleImageView).performClick();
        tapNext();
        wizard.findViewById(R.id.dateEditText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 6 is July. The wizard stores this as 1990-07-05.
        picker.updateDate(1990, 6, 5);
        // Pressing the positive button delivers the date to the wizard's listener. Idling
        // afterwards lets the fields update before Next.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        tapNext();
        assertTrue(step() instanceof ProfilePictureFragment);
    }

    /** The photo dialog's item; the fragment then asks for the gallery or the camera. */
    private void choosePhotoSource(int item) {
        wizard.findViewById(R.id.pickFromGalleryArrowImageView).performClick();
        // Item 0 leads to the camera path and item 1 to the gallery pick, as the tests below show.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    /** Hands the request's picture to the cropper, and the cropper's result back to the wizard. */
    private void cropAndShow(ShadowActivity.IntentForResult cropRequest) throws Exception {
        Activity cropper = AppHost.start(cropRequest.intent).get();
        // The cropper finishes at once with RESULT_OK, so its result can be relayed straight away
        // without any interaction.
        assertTrue(cropper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(wizard).receiveResult(cropRequest.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Next is enabled as soon as the crop result arrives, but the image view is filled
        // asynchronously, hence the wait.
        assertTrue(wizard.findViewById(R.id.nextButton).isEnabled());
        ImageView shown = (ImageView) wizard.findViewById(R.id.profilePicImageView);
        AppHost.waitUntil(() -> shown.getDrawable() != null);
    }

    private void pickFromGallery() throws Exception {
        choosePhotoSource(1);
        ShadowActivity.IntentForResult gallery = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The picture is written to the wizard's cache directory and returned as a file Uri, as a
        // gallery app would return it.
        File picked = new File(wizard.getCacheDir(), "gallery.jpg");
        writePicture(new FileOutputStream(picked));
        shadowOf(wizard).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The gallery result makes the wizard start the cropper, so the next started-for-result
        // intent is the crop request.
        cropAndShow(shadowOf(wizard).getNextStartedActivityForResult());
    }

    @Test
    public void eachStepChecksItsValueAndNextCreatesTheUserOnTheServer() throws Exception {
        // name: blank is refused
        assertTrue(step() instanceof ProfileNameFragment);
        // Spaces only count as blank, so the name is checked after trimming.
        type(R.id.nameEditText, "   ");
        tapNext();
        assertEquals(wizard.getString(R.string.string_empty_name), toast());
        assertTrue(step() instanceof ProfileNameFragment);
        type(R.id.nameEditText, "Asha Rao");
        tapNext();

        // e-mail: empty, then malformed, is refused
        assertTrue(step() instanceof ProfileEmailFragment);
        tapNext();
        assertEquals(wizard.getString(R.string.string_empty_email), toast());
        // Text with no domain after the @ passes the empty check but fails the format check,
        // giving a different message.
        type(R.id.emailEditText, "asha@");
        tapNext();
        assertEquals(wizard.getString(R.string.string_valid_email), toast());
        assertTrue(step() instanceof ProfileEmailFragment);
        type(R.id.emailEditText, "asha@example.com");
        tapNext();

        // gender: Next is off until a tap
        assertTrue(step() instanceof ProfileGenderFragment);
        assertFalse(wizard.findViewById(R.id.nextButton).isEnabled());
        // performClick calls the listener even on a disabled view, so the validation toast still
        // shows.
        tapNext();
        assertEquals(wizard.getString(R.string.empty_gender), toast());
        wizard.findViewById(R.id.femaleImageView).performClick();
        // A second tap replaces the first, so only the last choice, Male, is stored.
        wizard.findViewById(R.id.maleImageView).performClick();
        assertEquals("Male", AppPreferences.getUserGender(wizard));
        tapNext();

        // date of birth: Next is off until the picker (up to today) gives a date
        assertTrue(step() instanceof ProfileDOBFragment);
        tapNext();
        assertEquals(wizard.getString(R.string.string_empty_dob), toast());
        wizard.findViewById(R.id.yearEditText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's maximum date is within a minute of now, so no future birth date can be
        // chosen.
        assertTrue(System.currentTimeMillis() - picker.getDatePicker().getMaxDate() < 60000);
        picker.updateDate(1990, 6, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The day and month fields show unpadded numbers, while the stored date is zero-padded.
        assertEquals("5", ((TextView) wizard.findViewById(R.id.dateEditText)).getText().toString());
        assertEquals("7", ((TextView) wizard.findViewById(R.id.monthEditText)).getText().toString());
        assertEquals("1990-07-05", AppPreferences.getUserDob(wizard));
        tapNext();

        // picture: a gallery pick is cropped to 4:3 and shown
        assertTrue(step() instanceof ProfilePictureFragment);
        assertFalse(wizard.findViewById(R.id.nextButton).isEnabled());
        pickFromGallery();

        tapNext();
        AppHost.wait(1);
        // The user id is saved only after the server answers the create call. The waits before and
        // after let that answer and the finish run.
        AppHost.waitUntil(() -> AppPreferences.getUserId(wizard) != null);
        AppHost.wait(1);
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        JsonObject user = server.userByMobile(NUMBER);
        assertEquals("Asha Rao", user.get("name").getAsString());
        assertEquals("asha@example.com", user.get("emailId").getAsString());
        // The stored gender is Male, but the server record holds MALE.
        assertEquals("MALE", user.get("gender").getAsString());
        assertEquals("1990-07-05", user.get("birthDate").getAsString());
        assertEquals(user.get("id").getAsString(), AppPreferences.getUserId(wizard));
        Bitmap uploaded;
        // The picture is fetched from the URL the server returned and decoded, which shows the
        // uploaded bytes form a valid image.
        try (InputStream in = new URL(user.get("dpUrl").getAsString()).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        assertNotNull(uploaded);

        shadowOf(splash).receiveResult(profileRequest.intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        // An OK result from the wizard marks sign-up done on the splash and moves it on to
        // pairing.
        assertTrue(Prefs.getBoolean(splash, AppPreferenceKey.IS_SIGNUP_DONE, false));
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("ClovePairWalletIF", next.intent.getAction());
        assertEquals(3, next.requestCode);
    }

    /** A turn of the phone keeps the page, and a stored gender the page does not know is kept. */
    @Test
    public void turnedWizardKeepsItsPageAndTheStoredGender() {
        // A value none of the gender images stands for, saved before the gender page appears.
        AppPreferences.saveUserGender(wizard, "Masculin");
        type(R.id.nameEditText, "Asha Rao");
        tapNext();
        type(R.id.emailEditText, "asha@example.com");
        tapNext();
        // recreate gives a new activity instance, so the field is replaced before any view lookup.
        wizard = (FragmentActivity) wizardController.recreate().get();
        assertTrue(step() instanceof ProfileGenderFragment);
        assertEquals("Masculin", AppPreferences.getUserGender(wizard));
    }

    /** The toolbar's arrow steps back one page; the back key leaves with -11 and sign-in again. */
    @Test
    public void backStepsBackThenLeavesTheWizard() {
        type(R.id.nameEditText, "Asha Rao");
        tapNext();
        assertTrue(step() instanceof ProfileEmailFragment);
        Toolbar toolbar = (Toolbar) wizard.findViewById(R.id.toolbar);
        // The toolbar's navigation arrow is one of its ImageButton children. Each ImageButton
        // found is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue(step() instanceof ProfileNameFragment);
        assertFalse(wizard.isFinishing());

        wizard.onBackPressed();
        assertTrue(wizard.isFinishing());
        assertEquals(ProfileActivityWallet.RESULT_BACK_PRESSED, shadowOf(wizard).getResultCode());
        // No result intent is passed, so the splash must handle the back code from the result code
        // alone.
        shadowOf(splash).receiveResult(profileRequest.intent, shadowOf(wizard).getResultCode(), null);
        assertEquals(splash.getString(R.string.signup_failed), toast());
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("CloveSocialSignInWalletIF", next.intent.getAction());
        assertEquals(5, next.requestCode);
    }

    /** The camera needs storage: refused for good, Settings is offered; allowed, it writes through the FileProvider. */
    @Test
    public void cameraPhotoGoesThroughTheFileProvider() throws Exception {
        // The device is made to report a camera, and storage is denied, so choosing the camera
        // first asks for the permission.
        shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fillInUpToThePicture();
        choosePhotoSource(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Robolectric shows no system permission prompt, so the denial is delivered by calling the
        // callback with the recorded request code.
        wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals(wizard.getString(R.string.permission_ext_storage_message),
                ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
        settings.dismiss();

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choosePhotoSource(0);
        ShadowActivity.IntentForResult camera = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera must write to the Uri passed in EXTRA_OUTPUT, and its authority has to match
        // the app's FileProvider authority.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(wizard.getString(R.string.file_provider_authority), output.getAuthority());
        writePicture(AppHost.app().getContentResolver().openOutputStream(output));
        // A camera given EXTRA_OUTPUT returns no data, so the wizard has to read the picture from
        // the Uri it created.
        shadowOf(wizard).receiveResult(camera.intent, Activity.RESULT_OK, null);
        cropAndShow(shadowOf(wizard).getNextStartedActivityForResult());
    }

    /** A refusal from the server is shown, and the wizard stays without its progress. */
    @Test
    public void serverRefusalIsShownAndTheWizardStays() throws Exception {
        fillInUpToThePicture();
        pickFromGallery();
        JsonObject other = new JsonObject();
        other.addProperty("mobileNumber", NUMBER);
        // A user already holding this number on the server makes the create call fail.
        server.addUser(other);
        tapNext();
        AppHost.wait(1);
        // The toast carries the server's message. The wizard does not finish, and its progress
        // dialog is closed.
        AppHost.waitUntil(() -> "Mobile number already registered".equals(toast()));
        assertFalse(wizard.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
