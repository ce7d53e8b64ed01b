package com.lanvivel.trackmydevice.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.coveiot.android.titanwallet.R;
import com.lanvivel.trackmydevice.AppHost;
import com.lanvivel.trackmydevice.Wallet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.lanvivel.trackmydevice.ble.TMDBluetoothHandlerService;

import backend.BackendServer;
import unnamed.AppPreferences;

import static org.junit.Assert.assertEquals;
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
        ShadowActivity.IntentForResult pairing = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(3, pairing.requestCode);

        Activity pair = AppHost.start(pairing.intent).get();
        pair.findViewById(R.id.pairNowBtn).performClick();
        AppHost.wait(1);
        assertTrue(AppHost.screen(pair).contains("CLOVE_1_TWS  " + Wallet.ADDRESS));
        RecyclerView list = (RecyclerView) pair.findViewById(R.id.walletListRecyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.wait(3);
        wallet.connect();
        AppHost.wait(1);
        assertEquals("ATDIS4", wallet.lastCommand());
        wallet.reply("ATDIS4=V1.1.21");
        AppHost.wait(8);
        AppHost.waitUntil(pair::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(pair).getResultCode());
        Intent result = shadowOf(pair).getResultIntent();
        assertEquals(Wallet.ADDRESS, result.getStringExtra("ble-device-address"));
        assertEquals(Wallet.ADDRESS, AppPreferences.getUserData(pair).getCloveDeviceBleId());
        assertEquals(Wallet.ADDRESS, server.userByMobile(Wallet.NUMBER).get("cloveDeviceBleId").getAsString());
        assertEquals("1.1.21", server.userByMobile(Wallet.NUMBER).getAsJsonObject("device").get("firmwareVersion").getAsString());

        shadowOf(splash).receiveResult(pairing.intent, Activity.RESULT_OK, result);
        Intent dashboard = shadowOf(splash).getNextStartedActivity();
        assertEquals("physicalwalletscreen", dashboard.getAction());
        AppHost.createService(TMDBluetoothHandlerService.class);
        Activity main = AppHost.start(dashboard).get();
        assertTrue(AppHost.screen(main).contains(main.getString(R.string.wallet_tracking)));
        AppHost.runStartedServices();
        wallet.connect();
        AppHost.wait(1);
        assertTrue(AppHost.screen(main).contains(main.getString(R.string.wallet_in_range)));
    }
}
