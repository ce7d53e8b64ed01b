/*
 * Tests the wallet social sign-in screen as reached from the splash screen. Setup drives the
 * splash through phone verification to the sign-in request and starts that screen from the
 * splash's own intent. Each test picks Google, Facebook or manual sign-up, or fails and cancels.
 * It then checks what was stored in preferences and whether the splash goes on to the profile
 * wizard. `assertSplashAsksForProfile` needs both the kept splash request and a sign-in screen
 * that has already finished.
 */
package lanvivel.commons.social.ui;

import android.app.Activity;
import android.content.Intent;

import com.coveiot.android.titanwallet.R;
import com.lanvivel.trackmydevice.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.AppPreferenceKey;
import unnamed.AppPreferences;
import unnamed.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialSignInActivityWalletTest {
    private Activity splash;
    /**
     * The splash's request that opened the sign-in screen. `assertSplashAsksForProfile` hands the
     * sign-in result back through this same intent, so setup must keep it.
     */
    private ShadowActivity.IntentForResult socialRequest;
    private Activity signIn;

    /** From the app's start: onboarding done, the phone screen returns a verified new user. */
    @Before
    public void startAsVerifiedNewUser() throws Exception {
        AppHost.setDevice(true, true);
        // The onboarding flag is set before launch, so the splash's first request is expected to
        // be the phone screen with request code 1.
        Prefs.putValue(AppHost.app(), AppPreferenceKey.IS_APP_ONBOARDING_DONE, true);
        splash = AppHost.launch().get();
        AppHost.wait(3);
        ShadowActivity.IntentForResult phone = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(1, phone.requestCode);
        // A RESULT_OK carrying a code and is-existing-user false is what moves the splash on to
        // social sign-in, which is expected as request 5.
        shadowOf(splash).receiveResult(phone.intent, Activity.RESULT_OK, new Intent()
                .putExtra("phone-verification-code-key", "4321").putExtra("is-existing-user-key", false));
        socialRequest = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("CloveSocialSignInWalletIF", socialRequest.intent.getAction());
        assertEquals(5, socialRequest.requestCode);
        // The sign-in screen is built from the splash's own intent, so that intent's action must
        // resolve to SocialSignInActivityWallet.
        signIn = AppHost.start(socialRequest.intent).get();
        assertTrue(signIn instanceof SocialSignInActivityWallet);
    }

    /** The sign-in screen is done: its result goes back to the splash, which asks for the profile wizard. */
    private void assertSplashAsksForProfile() {
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The sign-in result code and intent are forwarded to the splash by hand. The test then
        // expects the splash to mark social sign-up done and start the profile request with code
        // 2.
        shadowOf(splash).receiveResult(socialRequest.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        assertTrue(AppPreferences.isSocialSignUpDone(splash));
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("CloveProfileDetailsWalletIF", next.intent.getAction());
        assertEquals(2, next.requestCode);
    }

    @Test
    public void googleAccountIsSavedAndTheSplashGoesOn() {
        // Google sign-in goes through the Play services sign-in intent. The extras id, email and
        // displayName of its result become the stored name, email and social id.
        signIn.findViewById(R.id.googlePlusImageView).performClick();
        ShadowActivity.IntentForResult google = shadowOf(signIn).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", google.intent.getAction());
        shadowOf(signIn).receiveResult(google.intent, Activity.RESULT_OK, new Intent()
                .putExtra("id", "g-1077").putExtra("email", "asha@example.com").putExtra("displayName", "Asha Rao"));

        assertEquals("Asha Rao", AppPreferences.getUserProfileName(signIn));
        assertEquals("asha@example.com", AppPreferences.getUserEmail(signIn));
        assertEquals("g-1077", AppPreferences.getUserSocialMediaId(signIn));
        assertEquals("sign_up_mode_g_plus", AppPreferences.getLoginMode(signIn));
        assertSplashAsksForProfile();
    }

    @Test
    public void facebookGraphFieldsAreSavedAndTheSplashGoesOn() throws Exception {
        signIn.findViewById(R.id.facebookImageView).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(signIn).getNextStartedActivityForResult();
        // The Graph fields are in Facebook's form, so the checks below also test conversion. The
        // birthday 04/25/1990 becomes 1990-04-25, male becomes Male, and Ravi and Kumar are joined
        // with a space.
        JSONObject me = new JSONObject().put("id", "1020").put("first_name", "Ravi").put("last_name", "Kumar")
                .put("email", "ravi@example.com").put("gender", "male").put("birthday", "04/25/1990").put("hometown", "Pune");
        shadowOf(signIn).receiveResult(facebook.intent, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "fb-token").putExtra("user_id", "1020").putExtra("graph_me", me.toString()));
        AppHost.wait(1);

        assertEquals("Ravi Kumar", AppPreferences.getUserProfileName(signIn));
        assertEquals("ravi@example.com", AppPreferences.getUserEmail(signIn));
        assertEquals("Male", AppPreferences.getUserGender(signIn));
        // the DOB screen splits yyyy-MM-dd
        assertEquals("1990-04-25", AppPreferences.getUserDob(signIn));
        // no link asked for is given, so the id stands in
        assertEquals("1020", AppPreferences.getUserSocialMediaId(signIn));
        // The picture URL is built from the Graph id 1020 alone, with type=large.
        assertEquals("https://graph.facebook.com/1020/picture?type=large", AppPreferences.getUserSocialProfilePicUrl(signIn));
        assertEquals("sign_up_mode_fb", AppPreferences.getLoginMode(signIn));
        assertSplashAsksForProfile();
    }

    @Test
    public void manualSignUpGoesOnWithNothingPrefilled() {
        // Manual sign-up stores an empty name and email, yet still sets the email login mode and
        // takes the same route to the profile wizard.
        signIn.findViewById(R.id.manualSignupButton).performClick();
        assertEquals("", AppPreferences.getUserProfileName(signIn));
        assertEquals("", AppPreferences.getUserEmail(signIn));
        assertEquals("sign_up_mode_email", AppPreferences.getLoginMode(signIn));
        assertSplashAsksForProfile();
    }

    @Test
    public void cancelledOrFailedSignInStaysOnTheScreen() {
        // Google: the sign-in screen returns nothing
        signIn.findViewById(R.id.googlePlusImageView).performClick();
        ShadowActivity.IntentForResult google = shadowOf(signIn).getNextStartedActivityForResult();
        shadowOf(signIn).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
        // Facebook: login cancelled
        signIn.findViewById(R.id.facebookImageView).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(signIn).getNextStartedActivityForResult();
        shadowOf(signIn).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        // Facebook: logged in, but the Graph request fails
        signIn.findViewById(R.id.facebookImageView).performClick();
        facebook = shadowOf(signIn).getNextStartedActivityForResult();
        // RESULT_OK with only an access token, and no user_id or graph_me, is the failing Graph
        // case.
        shadowOf(signIn).receiveResult(facebook.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token"));
        AppHost.wait(1);

        assertFalse(signIn.isFinishing());
        // None of the three failures may set a result. RESULT_CANCELED is an Activity's result
        // code when none was set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
        assertEquals("", AppPreferences.getUserProfileName(signIn));
        assertEquals("", AppPreferences.getLoginMode(signIn));
        // After every failure the manual sign-up option must still be on screen.
        assertTrue(AppHost.screen(signIn).contains(signIn.getString(R.string.social_manual_sign_up)));
    }
}
