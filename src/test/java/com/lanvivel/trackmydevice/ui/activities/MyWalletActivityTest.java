/*
 * A Robolectric test of the my-wallet screen, reached from drawer row 0 of a dashboard whose
 * paired wallet is connected. Losing the wallet for a while must leave pairing in place; only the
 * unpair button, confirmed in its dialog, ends it.
 */
package com.lanvivel.trackmydevice.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.coveiot.android.titanwallet.R;
import com.lanvivel.trackmydevice.AppHost;
import com.lanvivel.trackmydevice.Wallet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppPreferenceKey;
import unnamed.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyWalletActivityTest {

    @Test
    public void unpairsTheWalletOnlyWhenAsked() throws Exception {
        AppHost.setDevice(true, true);
        Wallet wallet = Wallet.nearby(Wallet.ADDRESS);
        wallet.pairedUser(AppHost.startServer());
        Activity main = Wallet.openDashboard();
        wallet.connect();
        ((ListView) main.findViewById(lanvivel.commons.R.id.navi_drawer_menu_list_lv)).performItemClick(null, 0, 0);
        Activity myWallet = AppHost.startNext().get();

        // the wallet out of reach for a while is no unpair
        wallet.moveAway();
        AppHost.wait(16);
        // A wait of 16 with the wallet out of range must neither close the screen nor start any
        // other.
        assertFalse(myWallet.isFinishing());
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());

        wallet.connect();
        AppHost.wait(1);
        // After the wallet reconnects, confirming the unpair dialog must start the pairing screen
        // with unpair_wallet set and clear the pairing-done flag. The flag is read with true as
        // its default, so only a stored false passes. Both the my-wallet screen and the dashboard
        // must then finish.
        myWallet.findViewById(R.id.unpairWalletButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.wait(1);
        Intent pairing = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(WalletPairActivity.class.getName(), pairing.getComponent().getClassName());
        assertTrue(pairing.getBooleanExtra("unpair_wallet", false));
        assertFalse(Prefs.getBoolean(myWallet, AppPreferenceKey.IS_BT_PAIRING_DONE, true));
        assertTrue(myWallet.isFinishing());
        assertTrue(main.isFinishing());
    }
}
