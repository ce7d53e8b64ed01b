/*
 * Follows first run from the splash into the onboarding pager and back. The splash asks for
 * onboarding with request code 4, and the pager shows Next only on its last page. The onboarding's
 * OK result is then fed to the splash, which saves IS_APP_ONBOARDING_DONE and asks for phone
 * validation.
 */
package lanvivel.commons.onboarding;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.coveiot.android.titanwallet.R;
import com.lanvivel.trackmydevice.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.AppPreferenceKey;
import unnamed.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityWalletTest {

    @Test
    public void firstRunPagesReturnOkAndTheSplashMovesOn() throws Exception {
        AppHost.setDevice(true, true);
        Activity splash = AppHost.launch().get();
        AppHost.wait(3);
        ShadowActivity.IntentForResult started = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);

        // The splash's own intent is launched, so the screen under test is the one the splash
        // chooses.
        Activity onboarding = AppHost.start(started.intent).get();
        assertTrue(onboarding instanceof OnboardingActivityWallet);
        assertTrue(AppHost.screen(onboarding).contains("Active tracking"));
        // The first page shows its text without Next.
        assertFalse(AppHost.screen(onboarding).contains("Next"));

        // the last page shows Next, going back hides it again
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.onboardingViewPager);
        pager.setCurrentItem(1);
        assertTrue(AppHost.screen(onboarding).contains("Last seen"));
        assertTrue(AppHost.screen(onboarding).contains("Next"));
        pager.setCurrentItem(0);
        assertFalse(AppHost.screen(onboarding).contains("Next"));
        // The pager moves back to the last page so the Next view is there to click.
        pager.setCurrentItem(1);

        onboarding.findViewById(R.id.nextTextView).performClick();
        assertTrue(onboarding.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());

        // The onboarding's own result code and intent are passed back, joining the two activities
        // as the system would.
        shadowOf(splash).receiveResult(started.intent, shadowOf(onboarding).getResultCode(), shadowOf(onboarding).getResultIntent());
        assertTrue(Prefs.getBoolean(splash, AppPreferenceKey.IS_APP_ONBOARDING_DONE, false));
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("PhoneValidationWalletIF", next.intent.getAction());
        assertEquals(1, next.requestCode);
    }
}
