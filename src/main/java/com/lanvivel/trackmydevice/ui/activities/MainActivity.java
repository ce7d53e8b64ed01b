package com.lanvivel.trackmydevice.ui.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.coveiot.android.titanwallet.R;
import com.lanvivel.trackmydevice.ble.TMDBluetoothHandlerService;
import com.lanvivel.trackmydevice.model.BluetoothConnectionEvent;
import com.lanvivel.trackmydevice.model.BluetoothDisconnectionEarlyIntimationEvent;
import com.lanvivel.trackmydevice.model.BluetoothDisconnectionEvent;
import com.squareup.otto.Subscribe;

import unnamed.AppPreferences;
import unnamed.BleUtils;
import unnamed.BluetoothTurnedOffFragment;
import unnamed.BusProvider;
import unnamed.ConnectedWalletFragment;
import unnamed.DashboardInteractionListener;
import unnamed.MapFragment;
import unnamed.OutOfRangeFragment;
import unnamed.TrackingFragment;
import unnamed.WalletBatteryEvent;
import unnamed.WalletConnectionState;

/**
 * The wallet dashboard. It runs the tracking service and shows the wallet's state in the
 * container: tracking until the first connection, connected, out of range (15 s after a drop),
 * Bluetooth off, or the map opened from the last two. It alerts when the wallet is left behind
 * or its battery is low, and its drawer leads to the other wallet screens.
 */
public class MainActivity extends WalletBaseActivity implements DashboardInteractionListener {

    /** The running tracking service while this screen is bound to it, else null. */
    public static TMDBluetoothHandlerService bleService;
    /** True from a swap's deliberate disconnect until the service is started again. */
    public static boolean swapInProgress;

    private Class<? extends Fragment> state;
    private AlertDialog alertDialog;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            bleService = ((TMDBluetoothHandlerService.LocalBinder) binder).getService();
            if (bleService.getConnectionState() != WalletConnectionState.ConnectionState.DISCONNECTED) {
                showState(ConnectedWalletFragment.class);
            } else if (AppPreferences.isWalletDisconLocSaved(MainActivity.this)) {
                // the service kept where the wallet dropped (the notice's tap): it is out of range
                onDisconnected(null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    /** Closes the dashboard when another screen starts the session over. */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (adapterState == BluetoothAdapter.STATE_OFF) {
                showState(BluetoothTurnedOffFragment.class);
            } else if (adapterState == BluetoothAdapter.STATE_ON) {
                showState(TrackingFragment.class);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BleUtils.setupToolbar(false, this);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(Gravity.START);
                openDrawerItem(position);
            }
        });
        registerReceiver(finishReceiver, new IntentFilter("FINISH_ACTIVITY"));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        showState(isBluetoothEnabled() ? TrackingFragment.class : BluetoothTurnedOffFragment.class);
        startTrackingService();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * The service's alert start (wallet left behind while the app was away) shows the out-of-range
     * state and the alert.
     */
    private void handleIntent(Intent intent) {
        if ("DeviceTrackingServiceStatusReceiver".equals(intent.getAction())) {
            onDisconnected(null);
            showLeftBehindAlert();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.getInstance().getBus().register(this);
        // back from a swap that was given up: track the paired wallet again
        if (swapInProgress) {
            startTrackingService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().getBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        unregisterReceiver(bluetoothReceiver);
        unbindService(serviceConnection);
        bleService = null;
        super.onDestroy();
    }

    /**
     * Starts the tracking service (in the foreground, as it asks) and binds to it; a running
     * service re-reads the paired wallet's address.
     */
    private void startTrackingService() {
        swapInProgress = false;
        Intent intent = new Intent(this, TMDBluetoothHandlerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void openDrawerItem(int position) {
        switch (position) {
            case 0:
                startActivity(new Intent(this, MyWalletActivity.class));
                break;
            case 1:
                // the service lets the wallet go (the disconnect is marked as meant) and the
                // pairing screen searches for the other wallet, leaving this one out
                swapInProgress = true;
                if (bleService != null) {
                    bleService.disconnect();
                }
                startActivity(new Intent(this, WalletPairActivity.class).putExtra("wallet_pair_extra", true));
                break;
            case 3:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case 4:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Shows the fragment of this state in the container, unless that state shows already (also
     * when its map is open).
     */
    private void showState(Class<? extends Fragment> newState) {
        if (newState == state || isFinishing()) {
            return;
        }
        state = newState;
        showStateFragment();
    }

    private void showStateFragment() {
        try {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerLayout, state.newInstance()).commitAllowingStateLoss();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Back from the map returns to the state it was opened from. */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentById(R.id.containerLayout) instanceof MapFragment
                && !drawerLayout.isDrawerOpen(Gravity.START)) {
            BleUtils.setupToolbar(false, this);
            showStateFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe
    public void onConnected(BluetoothConnectionEvent event) {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        showState(ConnectedWalletFragment.class);
    }

    /** Posted 15 s after a drop while the wallet is still away, and when the service stops. */
    @Subscribe
    public void onDisconnected(BluetoothDisconnectionEvent event) {
        if (!swapInProgress) {
            showState(isBluetoothEnabled() ? OutOfRangeFragment.class : BluetoothTurnedOffFragment.class);
        }
    }

    /** Posted at once on a drop when the user wants the alert. */
    @Subscribe
    public void onLeftBehind(BluetoothDisconnectionEarlyIntimationEvent event) {
        showLeftBehindAlert();
    }

    @Subscribe
    public void onLowBattery(WalletBatteryEvent event) {
        showAlert(R.string.wallet_low_battery_text, R.string.wallet_low_battery_message, null);
    }

    /** Dismissing it keeps the service from alerting again until the wallet has connected. */
    private void showLeftBehindAlert() {
        showAlert(R.string.wallet_disconnected_notifn, R.string.wallet_disconnected_notifn_message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPreferences.setUserDismissedAlert(MainActivity.this, true);
                    }
                });
    }

    private void showAlert(int title, int message, DialogInterface.OnClickListener onDismiss) {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.wallet_left_behind_dismiss, onDismiss)
                .show();
    }
}
