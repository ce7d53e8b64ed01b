/*
 * Robolectric tests that drive the wallet-tracking dashboard against a local backend server and a
 * simulated nearby wallet. setUp starts the server and registers a user already paired with the
 * wallet, and each test then opens the dashboard. The wallet's connect, moveAway and reply calls
 * stand in for the Bluetooth link, while AppHost.wait lets the app react. The three helpers read
 * what a user would see: the screen text, the title of notification 111, and the message of the
 * dialog now showing. Every assertion comes after the wait that lets its reaction happen, and the
 * drawer menu is reached by row position.
 */
package com.lanvivel.trackmydevice.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.coveiot.android.titanwallet.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.lanvivel.trackmydevice.AppHost;
import com.lanvivel.trackmydevice.Wallet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import unnamed.ActivityTracker;
import unnamed.AppPreferences;
import unnamed.TrackingFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private BackendServer server;
    /**
     * The wallet at the default address, paired to the signed-in user in setUp; every test that
     * connects a wallet uses this one unless it creates another.
     */
    private Wallet wallet;

    @Before
    public void setUp() throws Exception {
        // The server must be running before the last step registers the wallet's user on it.
        server = AppHost.startServer();
        AppHost.setDevice(true, true);
        wallet = Wallet.nearby(Wallet.ADDRESS);
        wallet.pairedUser(server);
    }

    /**
     * True when the activity's visible text contains the given string resource; the tests use it
     * for the in-range, out-of-range and bluetooth-off states.
     */
    private static boolean shows(Activity activity, int text) {
        return AppHost.screen(activity).contains(activity.getString(text));
    }

    /**
     * Returns the title of the latest notification posted with this id, or null when none is
     * posted. Tests pass 111 for the connected, left-behind and bluetooth-off states alike, so
     * they expect one notification whose title changes.
     */
    private static String notice(int id) {
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Gives the text of the message view of the most recent dialog, or null when there is none or
     * it has been dismissed, so a closed dialog never counts as showing.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void showsTheConnectedWalletAndItsLowBattery() throws Exception {
        // The dashboard must host the tracking fragment in its container before any wallet event
        // is sent.
        Activity main = Wallet.openDashboard();
        assertTrue(((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.containerLayout) instanceof TrackingFragment);

        // Connecting should make the app ask for the battery level, which shows up as the last
        // command the wallet received.
        wallet.connect();
        AppHost.wait(1);
        assertTrue(shows(main, R.string.wallet_in_range));
        assertEquals(main.getString(R.string.wallet_connected_notifn), notice(111));
        assertEquals("ATBATT", wallet.lastCommand());

        // A reply of 15 is expected to count as low and raise the low-battery dialog.
        wallet.reply("ATBATT=15");
        AppHost.wait(0);
        assertEquals(main.getString(R.string.wallet_low_battery_message), dialogMessage());
    }

    @Test
    public void walletLeftBehindAlertsAndShowsWhereItWasLastSeen() throws Exception {
        Activity main = Wallet.openDashboard();
        wallet.connect();
        // The location is fed in before the wallet leaves, so the app has a position to store as
        // where the wallet was last seen.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.97);
        here.setLongitude(77.59);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(here);

        // Right after the wallet leaves, the dialog appears while the screen still reads in range.
        // The switch to out of range only follows the longer wait of 15 below.
        wallet.moveAway();
        AppHost.wait(0);
        assertEquals(main.getString(R.string.wallet_disconnected_notifn_message), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.wait(0);
        // Confirming the dialog must record the dismissal and store the latitude of the simulated
        // fix as the first element of the saved location.
        assertTrue(AppPreferences.isUserDismissedAlert(main));
        assertEquals("12.97", AppPreferences.getLocationLatLonWallet(main)[0]);
        assertTrue(shows(main, R.string.wallet_in_range));

        AppHost.wait(15);
        assertTrue(shows(main, R.string.wallet_out_of_range));
        assertEquals(main.getString(R.string.wallet_disconnected_notifn), notice(111));
        // The last-seen label appears later than the out-of-range state, so the test polls for it.
        // Its text is built from the third element of the saved location array.
        AppHost.waitUntil(() -> shows(main, R.string.wallet_last_seen_label));
        String lastSeen = String.format(main.getString(R.string.wallet_last_seen_at), AppPreferences.getLocationLatLonWallet(main)[2]);
        assertTrue(AppHost.screen(main).contains(lastSeen));

        // Tapping the marker icon opens the map. The map is fetched asynchronously into a list,
        // and the wait lets the callback add it before index 0 is read.
        main.findViewById(R.id.locationMarkerImageView).performClick();
        AppHost.wait(1);
        List<GoogleMap> maps = new ArrayList<>();
        ((MapView) main.findViewById(R.id.map)).getMapAsync(maps::add);
        AppHost.wait(0);
        // The first marker must sit at the stored latitude within 1e-9 and carry the tracker
        // title, and the camera must be at zoom 15.
        Marker walletMarker = maps.get(0).getMarkers().get(0);
        assertEquals(12.97, walletMarker.getPosition().latitude, 1e-9);
        assertEquals(main.getString(R.string.map_tracker_title), walletMarker.getTitle());
        assertEquals(15f, maps.get(0).getCameraPosition().zoom, 0f);

        // Going back from the map must return to the out-of-range dashboard rather than leave it.
        main.onBackPressed();
        AppHost.wait(0);
        assertTrue(shows(main, R.string.wallet_out_of_range));
    }

    @Test
    public void walletLeftBehindWithTheAppAwayOpensTheOutOfRangeState() throws Exception {
        // the tracker's counts are static and earlier tests leave screens resumed: start as a new process
        ReflectionHelpers.setStaticField(ActivityTracker.class, "resumedCount", 0);
        ReflectionHelpers.setStaticField(ActivityTracker.class, "pausedCount", 0);
        // Starts from the launch screen, which hands over to the dashboard after a wait of 3. The
        // handler service is created between the two, and its started services run once the
        // dashboard is up.
        ActivityController<Activity> splash = AppHost.launch();
        AppHost.wait(3);
        AppHost.createService(com.lanvivel.trackmydevice.ble.TMDBluetoothHandlerService.class);
        ActivityController<Activity> dashboard = AppHost.startNext();
        AppHost.runStartedServices();
        wallet.connect();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.97);
        here.setLongitude(77.59);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Stopping both screens puts the app in the background before the wallet leaves.
        splash.pause().stop();
        dashboard.pause().stop();

        // With no screen open, the app is expected to bring up a screen of its own once the wallet
        // has been away for 15. That screen must show the left-behind dialog and the out-of-range
        // state.
        wallet.moveAway();
        AppHost.wait(15);
        Activity alerted = AppHost.startNext().get();
        AppHost.wait(0);
        assertEquals(alerted.getString(R.string.wallet_disconnected_notifn_message), dialogMessage());
        assertTrue(shows(alerted, R.string.wallet_out_of_range));
        alerted.findViewById(R.id.locationMarkerImageView).performClick();
        AppHost.wait(1);
        List<GoogleMap> maps = new ArrayList<>();
        ((MapView) alerted.findViewById(R.id.map)).getMapAsync(maps::add);
        AppHost.wait(0);
        assertEquals(12.97, maps.get(0).getMarkers().get(0).getPosition().latitude, 1e-9);

        // A tap on the notification is imitated by starting the intent saved in its content
        // PendingIntent; that screen must also open in the out-of-range state.
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Activity tapped = AppHost.start(shadowOf(shadowOf(manager).getNotification(111).contentIntent).getSavedIntent()).get();
        AppHost.runStartedServices();
        assertTrue(shows(tapped, R.string.wallet_out_of_range));
    }

    @Test
    public void walletBackInTimeKeepsTheConnectedNotice() throws Exception {
        Activity main = Wallet.openDashboard();
        wallet.connect();
        // The wallet reconnects only 3 after leaving. Even after a further 15, the screen and the
        // notification must still say connected, so an early return cancels the left-behind
        // switch.
        wallet.moveAway();
        AppHost.wait(3);
        wallet.connect();
        AppHost.wait(15);
        assertTrue(shows(main, R.string.wallet_in_range));
        assertEquals(main.getString(R.string.wallet_connected_notifn), notice(111));
    }

    @Test
    public void bluetoothTurnedOffShowsItsScreen() throws Exception {
        Activity main = Wallet.openDashboard();
        wallet.connect();
        // The adapter is turned off and the state-change broadcast is sent by hand with STATE_OFF,
        // so the app's receiver sees the change. Both the screen and the notification must then
        // show the bluetooth-off text.
        Wallet.bluetooth(false);
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        AppHost.wait(0);
        assertTrue(shows(main, R.string.bluetooth_off));
        assertEquals(main.getString(R.string.bluetooth_off), notice(111));
    }

    @Test
    public void swapWalletPairsAnotherWalletInItsPlace() throws Exception {
        Activity main = Wallet.openDashboard();
        wallet.connect();
        Wallet other = Wallet.nearby("C0:FF:EE:00:00:02");
        ListView menu = (ListView) main.findViewById(lanvivel.commons.R.id.navi_drawer_menu_list_lv);
        // Row 1 of the drawer starts a swap. It sets the static swapInProgress flag, and meanwhile
        // the dashboard keeps showing the current wallet in range.
        menu.performItemClick(null, 1, 0);
        AppHost.wait(0);
        assertTrue(MainActivity.swapInProgress);
        assertTrue(shows(main, R.string.wallet_in_range));

        // The pairing screen's scan must list the other wallet and leave out the one already
        // paired. Picking row 0 and connecting it must finish the screen and store the new address
        // as the user's device id.
        Activity pair = AppHost.startNext().get();
        pair.findViewById(R.id.pairNowBtn).performClick();
        AppHost.wait(1);
        assertTrue(AppHost.screen(pair).contains(other.device.getAddress()));
        assertFalse(AppHost.screen(pair).contains(Wallet.ADDRESS));
        ((android.support.v7.widget.RecyclerView) pair.findViewById(R.id.walletListRecyclerView))
                .findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.wait(3);
        other.connect();
        AppHost.wait(9);
        assertTrue(pair.isFinishing());
        assertEquals(other.device.getAddress(), AppPreferences.getUserData(pair).getCloveDeviceBleId());

        // A fresh dashboard is opened and its started services run. Once the new wallet connects,
        // the static swap flag must be cleared and the new wallet shown in range.
        Activity swapped = AppHost.startNext().get();
        AppHost.runStartedServices();
        other.connect();
        AppHost.wait(1);
        assertFalse(MainActivity.swapInProgress);
        assertTrue(shows(swapped, R.string.wallet_in_range));
    }

    @Test
    public void firmwareUpdateBadgeShowsForOlderFirmwareLeftForLater() throws Exception {
        // With the update put off, a stored firmware of 1.1.9 must show the badge on drawer row 2,
        // while 1.1.21 must hide it. Versions therefore have to be compared number by number,
        // because as plain strings 1.1.9 sorts after 1.1.21.
        AppPreferences.saveWalletFirmwareVersion(AppHost.app(), "1.1.9");
        unnamed.Prefs.putValue(AppHost.app(), unnamed.AppPreferenceKey.WALLET_FIRMWARE_UPDATE_LATER, true);
        Activity main = Wallet.openDashboard();
        ListView menu = (ListView) main.findViewById(lanvivel.commons.R.id.navi_drawer_menu_list_lv);
        android.view.View firmwareRow = menu.getAdapter().getView(2, null, menu);
        assertEquals(android.view.View.VISIBLE, firmwareRow.findViewById(R.id.firmwareUpdateImageView).getVisibility());

        AppPreferences.saveWalletFirmwareVersion(AppHost.app(), "1.1.21");
        // A new row view is taken from the adapter after the change, so the check reads the
        // version as it is now stored.
        firmwareRow = menu.getAdapter().getView(2, null, menu);
        assertEquals(android.view.View.INVISIBLE, firmwareRow.findViewById(R.id.firmwareUpdateImageView).getVisibility());
    }

    @Test
    public void drawerOpensWithTheUserDataCleared() throws Exception {
        MainActivity main = (MainActivity) Wallet.openDashboard();
        // User data is cleared after the dashboard is up, and opening the drawer without animation
        // must still leave it open.
        AppPreferences.clearUserData(main);
        main.drawerLayout.openDrawer(android.view.Gravity.START, false);
        AppHost.wait(1);
        assertTrue(main.drawerLayout.isDrawerOpen(android.view.Gravity.START));
    }

    /**
     * Clicks the first clickable span in the view's text, as a tap on a link would. The text must
     * be Spanned and hold at least one span, or the cast or the index fails.
     */
    private static void tapLink(Activity activity, int textView) {
        TextView link = (TextView) activity.findViewById(textView);
        ((android.text.Spanned) link.getText()).getSpans(0, link.length(), android.text.style.ClickableSpan.class)[0].onClick(link);
    }

    @Test
    public void drawerOpensAboutAndHelpPages() throws Exception {
        Activity main = Wallet.openDashboard();
        ListView menu = (ListView) main.findViewById(lanvivel.commons.R.id.navi_drawer_menu_list_lv);
        // Row 3 opens the about screen, which must show version 1.0. Its privacy link must start a
        // screen whose extra_url carries the policy page's address.
        menu.performItemClick(null, 3, 0);
        Activity about = AppHost.startNext().get();
        assertTrue(AppHost.screen(about).contains("1.0"));
        tapLink(about, R.id.privacyPolicyTextView);
        assertEquals("http://static.wearables.example/app/privacy-policy.html",
                shadowOf(AppHost.app()).getNextStartedActivity().getStringExtra("extra_url"));

        // Row 4 opens help. Its fix-a-problem link opens a screen whose web view loads the
        // troubleshooting PDF through a document-viewer URL, with the file's address encoded as a
        // query parameter.
        menu.performItemClick(null, 4, 0);
        Activity help = AppHost.startNext().get();
        tapLink(help, R.id.fixProblemTextView);
        Activity fix = AppHost.startNext().get();
        assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fdocs.wearables.example%2Fsmart-wallet%2Ftroubleshoot-v1.pdf",
                shadowOf((android.webkit.WebView) fix.findViewById(R.id.terms_webview)).getLastLoadedUrl());
    }
}
