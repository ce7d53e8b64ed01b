/*
 * Walks the wallet app's phone verification screen from the splash screen to the result it hands
 * back, against a local BackendServer. The setup marks onboarding done, launches the splash, waits
 * for it to start verification for result with request code 1, and starts that intent, so every
 * test begins on the number entry fragment. Tests move through the fragments shown in the
 * container (number entry, code entry, done and existing user) by typing, clicking, SMS broadcasts
 * and bus events, and read the codes the server issued through lastOtp. Where a flow completes,
 * its result is fed back to the splash to check which screen the splash opens next.
 */
package lanvivel.commons.phonevalid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.coveiot.android.titanwallet.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanvivel.trackmydevice.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import lanvivel.commons.model.server.UserDataModel;
import unnamed.AppPreferenceKey;
import unnamed.AppPreferences;
import unnamed.BusProvider;
import unnamed.Country;
import unnamed.EnterNumberFragment;
import unnamed.EnterOtpFragment;
import unnamed.ExistingUserFragment;
import unnamed.OtpDoneFragment;
import unnamed.OtpReceivedEvent;
import unnamed.PhoneEntryFragment;
import unnamed.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneValidationActivityWalletTest {
    /**
     * The number as the server keys it: the +91 code and the ten digits typed in the tests.
     */
    private static final String NUMBER = "+919876543210";

    private BackendServer server;
    private Activity splash;
    private ShadowActivity.IntentForResult verification;
    private ActivityController<Activity> controller;
    private FragmentActivity activity;

    /** From the app's start with onboarding done: the splash asks for phone verification. */
    @Before
    public void startFromTheSplash() throws Exception {
        server = AppHost.startServer();
        AppHost.setDevice(true, true);
        Prefs.putValue(AppHost.app(), AppPreferenceKey.IS_APP_ONBOARDING_DONE, true);
        splash = AppHost.launch().get();
        AppHost.wait(3);
        verification = shadowOf(splash).getNextStartedActivityForResult();
        // Request code 1 is the one the splash uses for verification; the result is later fed back
        // with this same intent.
        assertEquals(1, verification.requestCode);
        controller = AppHost.start(verification.intent);
        activity = (FragmentActivity) controller.get();
    }

    private Fragment shown() {
        // The fragment currently in the container; tests tell the step by its type.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private void sendNumber(String number) throws Exception {
        ((EditText) activity.findViewById(R.id.mobileNoEditText)).setText(number);
        activity.findViewById(R.id.sendOtpButton).performClick();
        // Returns only once the code entry fragment shows, so callers can read the issued code
        // right after.
        AppHost.waitUntil(() -> shown() instanceof EnterOtpFragment);
    }

    private void enterOtp(String otp) {
        ((EditText) activity.findViewById(R.id.txt_pin_entry)).setText(otp);
        // Submits without waiting; callers wait for the fragment or toast they expect.
        activity.findViewById(R.id.nextImageView).performClick();
    }

    @Test
    public void newNumberGetsTheServersCodeAndReturnsNewUserToTheSplash() throws Exception {
        assertTrue(activity instanceof PhoneValidationActivityWallet);
        assertTrue(shown() instanceof EnterNumberFragment);
        // The space is dropped and +91 put in front, giving NUMBER.
        sendNumber("98765 43210");
        String otp = server.lastOtp(NUMBER);
        assertTrue(AppHost.screen(activity).contains(activity.getString(R.string.otp_sent, NUMBER)));

        enterOtp(otp);
        AppHost.waitUntil(() -> shown() instanceof OtpDoneFragment);
        // The done fragment shows for a while before the screen returns its result.
        AppHost.wait(4);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the verified code and marks the user as new; the number is also saved
        // in preferences.
        assertEquals(otp, result.getStringExtra("phone-verification-code-key"));
        assertFalse(result.getBooleanExtra("is-existing-user-key", true));
        assertEquals(NUMBER, AppPreferences.getUserPhoneNo(activity));

        shadowOf(splash).receiveResult(verification.intent, Activity.RESULT_OK, result);
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("CloveSocialSignInWalletIF", next.intent.getAction());
        // For a new user the splash goes on to social sign-in with request code 5.
        assertEquals(5, next.requestCode);
    }

    @Test
    public void knownNumberShowsTheStoredUser() throws Exception {
        JsonObject user = new JsonObject();
        user.addProperty("name", "Asha Rao");
        user.addProperty("mobileNumber", NUMBER);
        server.addUser(user);
        sendNumber("9876543210");
        enterOtp(server.lastOtp(NUMBER));
        AppHost.waitUntil(() -> shown() instanceof ExistingUserFragment);
        // A known number loads the stored user into preferences and the screen greets by the first
        // word of the stored name.
        assertEquals("Asha Rao", AppPreferences.getUserData(activity).getName());
        assertTrue(AppHost.screen(activity).contains(activity.getString(R.string.continue_as_string) + " Asha"));
    }

    @Test
    public void wrongOrEmptyCodeStaysOnTheCodeScreen() throws Exception {
        sendNumber("9876543210");
        String otp = server.lastOtp(NUMBER);
        // Picks a six-digit code that differs from the issued one.
        enterOtp(otp.equals("000000") ? "111111" : "000000");
        AppHost.waitUntil(() -> activity.getString(R.string.inavlid_otp).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown() instanceof EnterOtpFragment);

        ((EditText) activity.findViewById(R.id.txt_pin_entry)).setText("");
        ((TextView) activity.findViewById(R.id.txt_pin_entry)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An empty code submitted from the keyboard gives the empty-code toast and stays on this
        // step.
        assertEquals(activity.getString(R.string.empty_otp), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof EnterOtpFragment);
    }

    @Test
    public void shortOrInvalidNumberIsRefusedBeforeTheServer() {
        EditText number = (EditText) activity.findViewById(R.id.mobileNoEditText);
        number.setText("987");
        // Three digits keep the send button disabled; the keyboard's done action shows the
        // invalid-number toast instead.
        assertFalse(activity.findViewById(R.id.sendOtpButton).isEnabled());
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.enter_valid_mobile_no), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        number.setText("12345");
        activity.findViewById(R.id.sendOtpButton).performClick();
        assertEquals(activity.getString(R.string.enter_valid_mobile_no), ShadowToast.getTextOfLatestToast());
        // Five digits fail validation on click: the field is cleared and the server never issues a
        // code for +91 followed by those digits.
        assertEquals("", number.getText().toString());
        assertNull(server.lastOtp("+9112345"));
    }

    @Test
    public void noServerShowsCheckYourInternet() throws Exception {
        server.stop();
        ((EditText) activity.findViewById(R.id.mobileNoEditText)).setText("9876543210");
        activity.findViewById(R.id.sendOtpButton).performClick();
        AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // A failed request shows the check-internet toast and stays on number entry.
        assertEquals(activity.getString(R.string.checkyourinternet), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof EnterNumberFragment);
    }

    @Test
    public void choosingACountryChangesTheCodeShown() throws Exception {
        activity.findViewById(R.id.countryLayout).performClick();
        ShadowActivity.IntentForResult choose = shadowOf(activity).getNextStartedActivityForResult();
        Activity chooser = AppHost.start(choose.intent).get();
        ListView list = (ListView) chooser.findViewById(R.id.list_view);
        int position = 0;
        // Linear search for the US entry in the chooser's list.
        while (!"US".equals(((Country) list.getItemAtPosition(position)).getIsoCode())) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        assertTrue(chooser.isFinishing());

        // Robolectric does not carry a result between activities, so the chooser's result is
        // passed back by hand.
        shadowOf(activity).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("+1", ((TextView) activity.findViewById(R.id.countryCodeTextView)).getText().toString());
        assertEquals("US", ((TextView) activity.findViewById(R.id.countryISOTextView)).getText().toString());
    }

    /** Leaving the code screen and coming back keeps the timer, the resend and the SMS fill working. */
    @Test
    public void codeScreenSurvivesLeavingAndComingBack() throws Exception {
        sendNumber("9876543210");
        String first = server.lastOtp(NUMBER);
        controller.pause().stop();
        // Stopping and restarting must not reset the resend timer or drop the screen's listeners.
        controller.restart().start().resume();
        TextView resend = (TextView) activity.findViewById(R.id.resendOtpTextView);
        assertFalse(resend.isEnabled());
        AppHost.wait(31);
        // The resend link enables within AppHost.wait(31) and is disabled again right after a
        // resend.
        assertTrue(resend.isEnabled());
        resend.performClick();
        // A resend makes the server issue a different code.
        AppHost.waitUntil(() -> !first.equals(server.lastOtp(NUMBER)));
        assertFalse(resend.isEnabled());

        // An OtpReceivedEvent on the shared bus carries a code in; after the restart it must still
        // complete verification.
        BusProvider.getInstance().getBus().post(new OtpReceivedEvent(server.lastOtp(NUMBER)));
        AppHost.waitUntil(() -> shown() instanceof OtpDoneFragment);
        controller.pause().stop();
    }

    /** The system's SMS broadcast: one 3GPP SMS-DELIVER PDU from 12345678, the text in UCS-2. */
    private void receiveSms(String text) {
        // UCS-2 text here is the UTF-16 big-endian bytes of the string.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Eighteen header bytes, the last of them the body's byte count, are followed by the body.
        pdu.write(new byte[] {0, 4, 8, (byte) 0x81, 0x21, 0x43, 0x65, (byte) 0x87, 0, 8, 0x52, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length}, 0, 18);
        pdu.write(body, 0, body.length);
        activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
        // Runs the main looper so the receiver's work is done before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void smsWithTheCodeFillsItInAndVerifiesTheNumber() throws Exception {
        sendNumber("9876543210");
        // A message without a code must leave the entry empty.
        receiveSms("Your code is on its way");
        EditText pin = (EditText) activity.findViewById(R.id.txt_pin_entry);
        assertEquals("", pin.getText().toString());
        assertTrue(shown() instanceof EnterOtpFragment);

        String otp = server.lastOtp(NUMBER);
        // With the code at the start of the text, the entry is filled and verification goes on
        // without a click.
        receiveSms(otp + " is your verification code");
        assertEquals(otp, pin.getText().toString());
        AppHost.waitUntil(() -> shown() instanceof OtpDoneFragment);
        AppHost.wait(4);
        assertEquals(otp, shadowOf(activity).getResultIntent().getStringExtra("phone-verification-code-key"));
    }

    @Test
    public void termsLinkOpensTheTermsPage() throws Exception {
        TextView terms = (TextView) activity.findViewById(R.id.termsTextView);
        Spanned text = (Spanned) terms.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first clickable span in the terms text is the terms link.
        links[0].onClick(terms);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), page.getComponent().getClassName());
        Activity termsPage = AppHost.start(page).get();
        assertTrue(AppHost.screen(termsPage).contains(activity.getString(R.string.terms_conditions_title)));
        // The terms page loads its fixed address into the web view.
        assertEquals("http://static.vendor.example/legal/eula.html", shadowOf((WebView) termsPage.findViewById(R.id.terms_webview)).getLastLoadedUrl());
    }

    private JsonObject knownUserVerified() throws Exception {
        JsonObject user = new JsonObject();
        user.addProperty("name", "Asha Rao");
        user.addProperty("mobileNumber", NUMBER);
        user.addProperty("profilePictureName", "asha.jpg");
        // addUser returns the stored user, with the id the server gave it.
        user = server.addUser(user);
        sendNumber("9876543210");
        enterOtp(server.lastOtp(NUMBER));
        AppHost.waitUntil(() -> shown() instanceof ExistingUserFragment);
        return user;
    }

    @Test
    public void continueAsTheStoredUserEditsItOnTheServerAndGoesOnToPairing() throws Exception {
        JsonObject user = knownUserVerified();
        // The FCM registration id set here must reach the server with the edit.
        Prefs.putValue(activity, AppPreferenceKey.FCM_REGISTRATION_ID, "fcm-token-1");
        activity.findViewById(R.id.signUpExistingIdBtn).performClick();
        AppHost.waitUntil(activity::isFinishing);
        JsonObject edited = server.userByMobile(NUMBER);
        assertEquals(user.get("id"), edited.get("id"));
        assertEquals("fcm-token-1", edited.get("fcmRegKey").getAsString());
        // The edit keeps the user's id, and the update count, stored as a string, reads 1 after
        // this first edit.
        assertEquals("1", edited.get("updateCount").getAsString());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("is-existing-user-key", false));

        shadowOf(splash).receiveResult(verification.intent, Activity.RESULT_OK, result);
        // For an existing user the splash marks sign-up done and goes to pairing with request code
        // 3.
        assertTrue(Prefs.getBoolean(splash, AppPreferenceKey.IS_SIGNUP_DONE, false));
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("ClovePairWalletIF", next.intent.getAction());
        assertEquals(3, next.requestCode);
    }

    @Test
    public void continueRefusedByTheServerShowsUnableToFetchProfile() throws Exception {
        knownUserVerified();
        // a newer code for the number (asked elsewhere) makes the phone's token stale
        new URL(server.baseUrl() + "phoneNoVerification/" + NUMBER).openStream().close();
        activity.findViewById(R.id.signUpExistingIdBtn).performClick();
        AppHost.waitUntil(() -> activity.getString(R.string.unable_fetch_profile).equals(ShadowToast.getTextOfLatestToast()));
        // A refused edit leaves the screen open with the profile error toast.
        assertFalse(activity.isFinishing());
    }

    /** "New ID" removes the user on the server and here, and goes on as a new user. */
    @Test
    public void newIdRemovesTheUserAndGoesOnAsNewUser() throws Exception {
        knownUserVerified();
        activity.findViewById(R.id.signUpNewIdBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming in the dialog deletes the user on the server and clears the stored user and
        // id here.
        AppHost.waitUntil(activity::isFinishing);
        assertNull(server.userByMobile(NUMBER));
        assertNull(AppPreferences.getUserData(activity));
        assertNull(AppPreferences.getUserId(activity));
        Intent result = shadowOf(activity).getResultIntent();
        assertFalse(result.getBooleanExtra("is-existing-user-key", true));

        shadowOf(splash).receiveResult(verification.intent, Activity.RESULT_OK, result);
        assertEquals("CloveSocialSignInWalletIF", shadowOf(splash).getNextStartedActivityForResult().intent.getAction());
    }

    /** Edit Profile's change of number: the new number is verified and replaces the old one. */
    @Test
    public void changeOfNumberMovesTheUserToTheVerifiedNumber() throws Exception {
        JsonObject stored = new JsonObject();
        stored.addProperty("name", "Asha Rao");
        stored.addProperty("mobileNumber", "+919800000001");
        stored = server.addUser(stored);
        AppPreferences.saveUserData(AppHost.app(), new Gson().fromJson(stored, UserDataModel.class));
        AppPreferences.saveUserPhoneNo(AppHost.app(), "+919800000001");
        // Opened by action with the modify flag, which reaches the shown fragment as an argument.
        controller = AppHost.start(new Intent("PhoneValidationWalletIF").putExtra("is-modify-phone-number-scenario-key", true));
        activity = (FragmentActivity) controller.get();
        assertTrue(shown().getArguments().getBoolean("is-modify-phone-number-scenario"));

        ((EditText) activity.findViewById(R.id.mobileNoEditText)).setText("9800000001");
        activity.findViewById(R.id.sendOtpButton).performClick();
        // Entering the number already stored is refused with the same-number toast.
        assertEquals(activity.getString(R.string.phone_no_same_alert), ShadowToast.getTextOfLatestToast());

        sendNumber("9876543210");
        enterOtp(server.lastOtp(NUMBER));
        AppHost.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result returns the new number under MobileNo, and the server's user keeps its id
        // under the new number.
        assertEquals(NUMBER, shadowOf(activity).getResultIntent().getStringExtra("MobileNo"));
        assertEquals(stored.get("id"), server.userByMobile(NUMBER).get("id"));
        assertEquals(NUMBER, AppPreferences.getUserData(activity).getMobileNumber());
    }

    /** The older phone entry screen works in the same activity. */
    @Test
    public void olderPhoneEntryScreenRequestsTheCode() throws Exception {
        // commitNow swaps the older PhoneEntryFragment in at once, so its views can be found on
        // the next line.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, PhoneEntryFragment.newInstance(false)).commitNow();
        assertTrue(AppHost.screen(activity).contains(activity.getString(R.string.phone_valid_desc)));
        ((EditText) activity.findViewById(R.id.phone_valid_isdcode)).setText("+91");
        ((EditText) activity.findViewById(R.id.phone_valid_editText)).setText("9876543210");
        ((CheckBox) activity.findViewById(R.id.checkbox_terms)).setChecked(true);
        // Submitting the older form with the terms box ticked requests a code for the same number.
        activity.findViewById(R.id.phone_valid_submit).performClick();
        AppHost.waitUntil(() -> shown() instanceof EnterOtpFragment);
        assertNotNull(server.lastOtp(NUMBER));
    }
}
