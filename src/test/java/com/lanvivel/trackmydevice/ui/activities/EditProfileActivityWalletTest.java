package com.lanvivel.trackmydevice.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.coveiot.android.titanwallet.R;
import com.lanvivel.trackmydevice.AppHost;
import com.lanvivel.trackmydevice.Wallet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import lanvivel.commons.commonsplash.TrackMyDeviceSplashActivity;
import lanvivel.commons.model.server.UserDataModel;
import unnamed.AppPreferenceKey;
import unnamed.AppPreferences;
import unnamed.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityWalletTest {

    @Test
    public void savesTheProfileAndStartsOverWhenTheSessionExpired() throws Exception {
        BackendServer server = AppHost.startServer();
        AppHost.setDevice(true, true);
        Wallet wallet = Wallet.nearby(Wallet.ADDRESS);
        wallet.pairedUser(server);
        Activity main = Wallet.openDashboard();
        // The wallet accepts the app's latest connection attempt, so the dashboard has a live link
        // before editing starts.
        wallet.connect();
        main.findViewById(lanvivel.commons.R.id.editProfileImageView).performClick();
        Activity edit = AppHost.startNext().get();
        // The stored birth date 1990-03-05 must appear as day/month/year without leading zeros.
        assertTrue(AppHost.screen(edit).contains("5/3/1990"));

        ((EditText) edit.findViewById(R.id.nameEditText)).setText("Asha Rao");
        edit.findViewById(R.id.saveButton).performClick();
        // Saving is asynchronous; waitUntil idles the main looper until the success toast shows or
        // 10 s of real time pass.
        AppHost.waitUntil(() -> edit.getString(R.string.update_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Asha Rao", server.userByMobile(Wallet.NUMBER).get("name").getAsString());

        // a drop while editing does not end the session
        wallet.moveAway();
        // Sixteen seconds of looper time pass with the link down, and the editor must still be
        // open afterwards.
        AppHost.wait(16);
        assertFalse(edit.isFinishing());
        wallet.connect();
        AppHost.wait(1);

        // A token the server does not accept, so the next save fails and brings up the
        // session-expired alert.
        AppPreferences.saveAuthToken(edit, "expired");
        edit.findViewById(R.id.saveButton).performClick();
        String expired = edit.getString(lanvivel.commons.R.string.session_expired_message);
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expired.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.wait(1);
        // The restart is read from the application's queue of started activities rather than from
        // either activity.
        Intent start = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(TrackMyDeviceSplashActivity.class.getName(), start.getComponent().getClassName());
        // The default passed is true, so each assert holds only when the flag reads false.
        assertFalse(Prefs.getBoolean(edit, AppPreferenceKey.IS_SIGNUP_DONE, true));
        assertFalse(Prefs.getBoolean(edit, AppPreferenceKey.IS_BT_PAIRING_DONE, true));
        assertTrue(edit.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void showsTheStoredMaleCodeAndAsksForAMissingGender() throws Exception {
        AppHost.setDevice(true, true);
        UserDataModel user = Wallet.signedUpUser(AppHost.startServer());
        // The profile stores the gender as the code "M", which the editor must show as the male
        // string.
        user.setGender("M");
        AppPreferences.saveUserData(AppHost.app(), user);
        Activity edit = AppHost.start(new Intent(AppHost.app(), EditProfileActivityWallet.class)).get();
        assertEquals(edit.getString(R.string.string_male), ((EditText) edit.findViewById(R.id.genderEditText)).getText().toString());

        // With the user data cleared, the gender field starts empty, and a click on it must open
        // an alert.
        AppPreferences.clearUserData(edit);
        Activity empty = AppHost.start(new Intent(AppHost.app(), EditProfileActivityWallet.class)).get();
        empty.findViewById(R.id.genderEditText).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
