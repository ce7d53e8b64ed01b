/*
 * Robolectric tests of the wallet pairing screen against a local backend server. They cover a full
 * first pairing from app launch through to the dashboard, the Bluetooth-off and nothing-found
 * path, and a server that refuses the pairing. setUp starts the server, and each test signs up a
 * user before opening the screen. The screen is opened either from the launch screen's result
 * request or directly through pairingScreen, which also presses pair now so that a scan begins.
 */
package com.lanvivel.trackmydevice.ui.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.coveiot.android.titanwallet.R;
import com.lanvivel.trackmydevice.AppHost;
import com.lanvivel.trackmydevice.Wallet;
import com.lanvivel.trackmydevice.ble.TMDBluetoothHandlerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import unnamed.AppPreferences;
import unnamed.TrackingFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalletPairActivityTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.setDevice(true, true);
    }

    @Test
    public void pairsTheWalletFoundNearbyFromTheAppStart() throws Exception {
        Wallet wallet = Wallet.nearby(Wallet.ADDRESS);
        Wallet.signedUpUser(server);
        Activity splash = AppHost.launch().get();
        AppHost.wait(3);
        // After a wait of 3, the launch screen asks for pairing with request code 3; its intent is
        // then used to open the pairing screen.
        ShadowActivity.IntentForResult pairing = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(3, pairing.requestCode);

        Activity pair = AppHost.start(pairing.intent).get();
        pair.findViewById(R.id.pairNowBtn).performClick();
        AppHost.wait(1);
        // Each scan row must read the device name, two spaces and then the address.
        assertTrue(AppHost.screen(pair).contains("CLOVE_1_TWS  " + Wallet.ADDRESS));
        RecyclerView list = (RecyclerView) pair.findViewById(R.id.walletListRecyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.wait(3);
        wallet.connect();
        AppHost.wait(1);
        // Once the chosen wallet connects, the app asks for the firmware version with ATDIS4. The
        // server must end up with the reply's version, minus its leading V.
        assertEquals("ATDIS4", wallet.lastCommand());
        wallet.reply("ATDIS4=V1.1.21");
        AppHost.wait(8);
        AppHost.waitUntil(pair::isFinishing);

        // The screen must finish with RESULT_OK and the address in ble-device-address. The address
        // must be saved both on this device and on the server's user record.
        assertEquals(Activity.RESULT_OK, shadowOf(pair).getResultCode());
        Intent result = shadowOf(pair).getResultIntent();
        assertEquals(Wallet.ADDRESS, result.getStringExtra("ble-device-address"));
        assertEquals(Wallet.ADDRESS, AppPreferences.getUserData(pair).getCloveDeviceBleId());
        assertEquals(Wallet.ADDRESS, server.userByMobile(Wallet.NUMBER).get("cloveDeviceBleId").getAsString());
        assertEquals("1.1.21", server.userByMobile(Wallet.NUMBER).getAsJsonObject("device").get("firmwareVersion").getAsString());

        // Feeding the result back to the launch screen must start the dashboard action. The
        // handler service is created before the dashboard and its started services run after; a
        // fresh connect must then show the wallet in range.
        shadowOf(splash).receiveResult(pairing.intent, Activity.RESULT_OK, result);
        Intent dashboard = shadowOf(splash).getNextStartedActivity();
        assertEquals("physicalwalletscreen", dashboard.getAction());
        AppHost.createService(TMDBluetoothHandlerService.class);
        Activity main = AppHost.start(dashboard).get();
        assertTrue(((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.containerLayout) instanceof TrackingFragment);
        AppHost.runStartedServices();
        wallet.connect();
        AppHost.wait(1);
        assertTrue(AppHost.screen(main).contains(main.getString(R.string.wallet_in_range)));
    }

    /**
     * Opens the pairing screen by its intent action and presses pair now. This starts the scan or,
     * with Bluetooth off, the request to enable it.
     */
    private Activity pairingScreen() throws Exception {
        Activity pair = AppHost.start(new Intent("ClovePairWalletIF")).get();
        pair.findViewById(R.id.pairNowBtn).performClick();
        return pair;
    }

    @Test
    public void asksToTurnBluetoothOnAndEndsAnEmptySearchAfterOneRetry() throws Exception {
        Wallet.bluetooth(false);
        Wallet.signedUpUser(server);
        Activity pair = pairingScreen();
        ShadowActivity.IntentForResult enable = shadowOf(pair).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Bluetooth is turned on before the enable request is answered OK, so the scan can start.
        Wallet.bluetooth(true);
        shadowOf(pair).receiveResult(enable.intent, Activity.RESULT_OK, null);
        // With no wallet nearby, the not-found message must still be absent after 16 and must
        // appear with try again after 36 in all. One empty search alone therefore does not end it.
        AppHost.wait(16);
        assertFalse(AppHost.screen(pair).contains(pair.getString(R.string.wallet_not_found)));
        AppHost.wait(20);
        assertTrue(AppHost.screen(pair).contains(pair.getString(R.string.wallet_not_found)));
        assertTrue(AppHost.screen(pair).contains(pair.getString(R.string.try_again)));
    }

    @Test
    public void serverRefusingTheWalletReturnsToTheFirstStep() throws Exception {
        Wallet wallet = Wallet.nearby(Wallet.ADDRESS);
        Wallet.signedUpUser(server);
        // A bad auth token makes the server refuse the pairing call. The test waits for the error
        // toast, and the screen must stay open and go back to the pair-now step.
        AppPreferences.saveAuthToken(AppHost.app(), "not-a-token");
        Activity pair = pairingScreen();
        AppHost.wait(1);
        ((RecyclerView) pair.findViewById(R.id.walletListRecyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.wait(3);
        wallet.connect();
        AppHost.wait(8);
        AppHost.waitUntil(() -> pair.getString(R.string.error_msg).equals(ShadowToast.getTextOfLatestToast()));
        AppHost.wait(0);
        assertFalse(pair.isFinishing());
        assertTrue(AppHost.screen(pair).contains(pair.getString(R.string.pair_now)));
    }
}
