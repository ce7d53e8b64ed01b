/*
 * Keeps a Bluetooth LE link to one peripheral whose address comes from the stored user data,
 * reconnects with a growing back-off, and reports link and battery changes through bus events and
 * notifications. onCreate must run first because it builds every Handler, the scanner for the
 * running API level and the adapter reference; onStartCommand then reads the address and calls
 * connect. Control then flows connectGatt → gattCallback.onConnectionStateChange →
 * discoverServices → onServicesDiscovered, which enables notifications and writes "ATBATT", and
 * replies come back through onCharacteristicChanged into handleBatteryUpdate. On a disconnect the
 * callback saves a location once, schedules a 15 s delayed alert and either retries directly or
 * starts a timed scan that ends in increaseRetryDelay. The GATT client, the target device, the
 * retry fields and the disconnected flag are shared by the callbacks, the scanners and the Handler
 * runnables.
 */
package com.lanvivel.trackmydevice.ble;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import lanvivel.commons.model.server.UserDataModel;

import com.lanvivel.trackmydevice.model.BluetoothConnectionEvent;
import com.lanvivel.trackmydevice.model.BluetoothDisconnectionEarlyIntimationEvent;
import com.lanvivel.trackmydevice.model.BluetoothDisconnectionEvent;
import com.lanvivel.trackmydevice.ui.activities.EditProfileActivityWallet;
import com.lanvivel.trackmydevice.ui.activities.MainActivity;
import com.lanvivel.trackmydevice.ui.activities.MyWalletActivity;
import com.coveiot.android.titanwallet.R;
import com.google.android.gms.location.LocationResult;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import unnamed.AppPreferences;
import unnamed.ActivityTracker;
import unnamed.AppUtils;
import unnamed.BatteryLevelHolder;
import unnamed.BusProvider;
import unnamed.FusedLocationTracker;
import unnamed.WalletBatteryEvent;
import unnamed.WalletConnectionState;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import android.support.v4.app.NotificationCompat;

/**
 * Returns START_STICKY from onStartCommand and hands its own instance to bound clients through
 * LocalBinder, so callers in the same process can call writeCommand, disconnect or
 * getConnectionState directly.
 */
public class TMDBluetoothHandlerService extends Service {

    // Service information
    private static String TAG;
    private static final CharSequence alertTitle = "wallet alert";
    private final IBinder binder = new LocalBinder();
    /**
     * Set to false before each stopSelf that the service chooses itself; onDestroy sends the
     * status broadcast only while this is still true, so a destroy that no shown path asked for
     * raises it when the user enabled alerts.
     */
    public boolean running = true;

    // Bluetooth
    private BluetoothAdapter bluetoothAdapter;
    BluetoothDevice targetDevice = null;
    /**
     * Filled from userData.getCloveDeviceBleId() in onStartCommand; while empty, connect returns
     * at once. Scan callbacks compare it to device addresses exactly, case included, while connect
     * upper-cases it before getRemoteDevice.
     */
    private String targetAddress = "";
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    // Scanning
    private LegacyLeScanner legacyScanner;
    private LollipopScanner lollipopScanner;
    boolean scanning;
    /**
     * Written by the scan callbacks and read by the scan-timeout runnable in setScanning, but only
     * when reconnectRequested is set, to decide between backing off and connecting.
     */
    private boolean deviceFound;

    // Retry
    private boolean reconnectRequested;
    /**
     * Counts back-off steps in increaseRetryDelay; it stops growing at 9 and returns to 0 in
     * resetRetryState.
     */
    private int retryCount;
    /**
     * How long setScanning leaves a scan running before its timeout runnable stops the scan and
     * picks the next step.
     */
    private static final long SCAN_PERIOD = 15000; // 15 s
    /**
     * Initial wait before a scheduled rescan. increaseRetryDelay raises it, and resetRetryState
     * sets it back.
     */
    private long retryDelay = 10000; // 10 seconds

    private LinkedList<Object> pendingQueue = new LinkedList<>();

    // Connection
    private WalletConnectionState.ConnectionState connectionState = WalletConnectionState.ConnectionState.DISCONNECTED;
    /**
     * Status of the most recent connection callback, stored only when location permission is held;
     * the scan timeout compares it with 133 to choose a close-and-rescan over a direct connect.
     */
    private int lastGattStatus;

    // Handlers
    Handler scanTimeoutHandler;
    Handler scanStopHandler;
    Handler retryHandler;
    Handler workHandler;
    Handler disconnectHandler;
    private Handler characteristicHandler;

    // Notification
    private boolean bluetoothWasEnabled = false;
    private NotificationManager notificationManager;

    // User Data

    private UserDataModel userData = null;
    /**
     * Set true on every disconnect callback and false on connected or connecting; the 15 s delayed
     * alert runnables check it, so a reconnection inside that window suppresses the alert.
     */
    boolean disconnected;
    Handler mainHandler = new Handler();

    private final Charset utf8Charset = Charset.forName("UTF-8");

    private FusedLocationTracker locationManager;
    /**
     * Latest fix from the location callback. Updates are requested only after a successful
     * connection and removed on disconnect, so this holds the last position seen while linked and
     * serves as the fallback or comparison point when a disconnect location is saved.
     */
    private Location lastLocation;
    private LocationCallback locationCallback;
    Handler locationHandler = new Handler();

    /**
     * Used for the first disconnect of a cycle: after 3 s it drops the old client and calls
     * connect(true), which marks reconnectRequested, so if that attempt also fails the next
     * disconnect goes to scanning instead of another direct retry.
     */
    private void retryAfterDelay() {
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Perform retry operation here
                closeGatt();
                connect(true);
            }
        }, 3000); // Delay in milliseconds
    }

    /**
     * Lets a client in the same process that binds to the service reach this running instance
     * through getService.
     */
    public class LocalBinder extends Binder {
        public TMDBluetoothHandlerService getService() {
            return TMDBluetoothHandlerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Scanner used when onCreate finds an API level below Lollipop; it reports every advertiser
     * and filters by address in the callback.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    class LegacyLeScanner {

        private BluetoothAdapter.LeScanCallback leScanCallback;

        public LegacyLeScanner() {
            createLeScanCallback();
        }

        private void createLeScanCallback() {

            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                    // Check if this is the target device
                    if (targetAddress.equals(device.getAddress())) {

                        // Device found, try to connect
                        targetDevice = device;
                        deviceFound = true;

                        // Seeing the device counts as progress, so the back-off goes back to its
                        // first step before the scan stop is posted.
                        resetRetryState();
                        // Stop scanning
                        scanStopHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Stopping is posted to scanStopHandler rather than done inside
                                // the callback; releaseResources clears that Handler, which drops
                                // a stop that has not run yet.
                                bluetoothAdapter.stopLeScan(leScanCallback);
                            }
                        });
                    } else {
                        deviceFound = false;
                    }
                }
            };
        }


        /**
         * No filter is given, so every nearby device reaches onLeScan.
         */
        void startScan() {
            scanning = true;

            bluetoothAdapter.startLeScan(leScanCallback);
        }

        void stopScan() {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Scanner used from Lollipop on; getBluetoothLeScanner returns null while the adapter is off,
     * so each use is guarded.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class LollipopScanner {

        private ScanCallback scanCallback;

        public LollipopScanner() {
            createScanCallback();
        }

        private void createScanCallback() {

            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {

                    // Check if this is the target device
                    if (targetAddress.equals(result.getDevice().getAddress())) {

                        // Device found, try to connect
                        deviceFound = true;
                        resetRetryState();
                        targetDevice = result.getDevice();
                        // Stop scanning
                        scanStopHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                                    bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                                }
                            }
                        });
                    } else {
                        deviceFound = false;
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                }
            };
        }


        void startScan() {

            // With no LE scanner available nothing starts and the scanning flag is left unchanged.
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {

                scanning = true;

                    // Picks SCAN_MODE_LOW_POWER while an activity is in the foreground and
                    // SCAN_MODE_LOW_LATENCY otherwise; the null filter list means every advertiser
                    // is reported and matched by address in onScanResult.
                    if (ActivityTracker.isInForeground()) {
                        ScanSettings.Builder builder = new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                        bluetoothAdapter.getBluetoothLeScanner().startScan(null, builder.build(), scanCallback);
                    } else {
                        ScanSettings.Builder builder = new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        bluetoothAdapter.getBluetoothLeScanner().startScan(null, builder.build(), scanCallback);
                    }
            }
        }

        void stopScan() {
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                scanning = false;
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        }
    }



    /**
     * The bus event is posted before the field is updated, so code that reacts to the event by
     * calling getConnectionState may still read the previous state.
     */
    private void setConnectionState(WalletConnectionState.ConnectionState state) {

        BusProvider.getInstance().getBus().post(new WalletConnectionState(state));

        // Update state
        connectionState = state;

        if (state == WalletConnectionState.ConnectionState.CONNECTED) {
        } else if (state == WalletConnectionState.ConnectionState.DISCONNECTED) {
        } else if (state == WalletConnectionState.ConnectionState.DISCOVERING_SERVICES) {
        }
    }

    /**
     * Starts a new timed scan after retryDelay; the delay is read at the moment of posting, so a
     * later change to retryDelay does not move a retry that is already queued.
     */
    private void scheduleReconnect() {
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setScanning(true);
            }
        }, retryDelay);
    }

    // Bluetooth GATT Handler
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        Handler callbackHandler = new Handler();

        // Connection
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Without location permission the callback does nothing with the link: it raises the
            // permission alert, marks the service as not running and stops it.
            if (AppUtils.hasLocationPermission()) {
                lastGattStatus = status;

                // Saves a location at most once per disconnection: the saved flag is set after a
                // successful save and cleared again on connected or connecting, so further failure
                // callbacks in the same outage skip this block.
                if ((newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) && !AppPreferences.isWalletDisconLocSaved(getApplicationContext())) {
                    // Asks the fused client for its cached last fix; the answer arrives later
                    // through the listeners below, after this callback has returned.
                    Task<Location> locationTask = locationManager.fusedLocationClient.getLastLocation();
                    if (locationTask != null) {
                        locationTask
                                .addOnCompleteListener(
                                        new OnCompleteListener<Location>() {
                                            @Override
                                            public void onComplete(Task<Location> task) {
                                                // A failed task is treated the same as a task that
                                                // finished without a fix.
                                                Location location = task.isSuccessful() ? task.getResult() : null;
                                                if (location != null) {
                                                    try {
                                                        if (lastLocation != null) {
                                                            // Example: a fresh fix at time T and lastLocation at
                                                            // T−10000 ms give timeDiff 10000, which is within
                                                            // 15000, so the two accuracy radii are compared;
                                                            // with 40 m fresh and 12 m stored, the stored fix is
                                                            // saved. At T−20000 ms the fresh fix is saved
                                                            // unchanged. A stored fix newer than the fresh one
                                                            // gives a negative difference and also leads to the
                                                            // comparison.
                                                            long timeDiff = location.getTime() - lastLocation.getTime();
                                                            if (timeDiff <= 15000) {
                                                                // A larger accuracy value means a wider error
                                                                // radius, so the fix with the smaller radius is the
                                                                // one kept.
                                                                if (location.getAccuracy() > lastLocation.getAccuracy()) {
                                                                    AppPreferences.saveLocationLatLonWallet(getApplicationContext(), Double.toString(lastLocation.getLatitude()), Double.toString(lastLocation.getLongitude()), AppUtils.getCurrentDateTime());
                                                                } else {
                                                                    AppPreferences.saveLocationLatLonWallet(getApplicationContext(), Double.toString(location.getLatitude()), Double.toString(location.getLongitude()), AppUtils.getCurrentDateTime());
                                                                }
                                                            } else {
                                                                AppPreferences.saveLocationLatLonWallet(getApplicationContext(), Double.toString(location.getLatitude()), Double.toString(location.getLongitude()), AppUtils.getCurrentDateTime());
                                                            }
                                                        } else {
                                                            AppPreferences.saveLocationLatLonWallet(getApplicationContext(), Double.toString(location.getLatitude()), Double.toString(location.getLongitude()), AppUtils.getCurrentDateTime());
                                                        }

                                                        // Set only after a save; if neither a fresh nor a
                                                        // stored fix exists, the flag stays false and the
                                                        // next failure callback tries again.
                                                        AppPreferences.setWalletDisconLocSaved(getApplicationContext(), true);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                } else {
                                                    // No fresh fix: the last position from the connected
                                                    // period is used if there is one.
                                                    if (lastLocation != null) {
                                                        AppPreferences.saveLocationLatLonWallet(getApplicationContext(), Double.toString(lastLocation.getLatitude()), Double.toString(lastLocation.getLongitude()), AppUtils.getCurrentDateTime());
                                                        AppPreferences.setWalletDisconLocSaved(getApplicationContext(), true);
                                                    }
                                                }
                                            }
                                        })
                                .addOnFailureListener(
                                        new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                            }
                                        });
                    } else {
                        // With no task at all, only the stored position can be saved.
                        if (lastLocation != null) {
                            AppPreferences.saveLocationLatLonWallet(getApplicationContext(), Double.toString(lastLocation.getLatitude()), Double.toString(lastLocation.getLongitude()), AppUtils.getCurrentDateTime());
                            AppPreferences.setWalletDisconLocSaved(getApplicationContext(), true);
                        }
                    }
                }
                // If the connection state is not "CONNECTED" the connection failed.
                // If the status is not 0, an error occurred.
                if ((newState == BluetoothProfile.STATE_DISCONNECTED) ||
                        (status != BluetoothGatt.GATT_SUCCESS)) {

                    // Raised before the delayed alerts are posted so their runnables see it; a
                    // reconnection within 15 s clears it and mutes them.
                    disconnected = true;
                    // New state --> DISCONNECTED
                    setConnectionState(WalletConnectionState.ConnectionState.DISCONNECTED);
                    // Location is tracked only while linked, so updates stop with the link.
                    removeLocationUpdates();
                    // A disconnect caused by unpairing, a swap or a profile reset is expected:
                    // notifications are cleared, the pairing flag is reset only for unpairing, and
                    // the service tears itself down and returns before any alert or reconnect is
                    // scheduled.
                    if (MyWalletActivity.unpairing || com.lanvivel.trackmydevice.ui.activities.MainActivity.swapInProgress || EditProfileActivityWallet.profileReset) {
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }
                        if (MyWalletActivity.unpairing) {
                            AppPreferences.setBtPairingDone(getApplicationContext(), false);
                        }
                        cleanupAndStop();
                        return;
                    }
                    // In the foreground an early event goes out at once when alert-me is on, and
                    // after 15 s, if still disconnected, the disconnection event and a
                    // notification with alert flag 1 follow.
                    if (ActivityTracker.isInForeground()) {
                        disconnectHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // This code will run after a delay
                                if (disconnected) {
                                    BusProvider.getInstance().getBus().post(new BluetoothDisconnectionEvent());
                                    showNotification(getResources().getString(R.string.wallet_disconnected_notifn), getResources().getString(R.string.wallet_disconnected_notifn_message), 1);
                                }
                                // Remove the callbacks and messages after the delay
                                disconnectHandler.removeCallbacksAndMessages(null);
                            }
                        }, 15000);
                        if (AppPreferences.isWalletAlertMe(getApplicationContext())) {
                            BusProvider.getInstance().getBus().post(new BluetoothDisconnectionEarlyIntimationEvent());
                        }
                    } else {
                        // In the background the 15 s check also needs alert-me on and no dismissal
                        // by the user; if the adapter is still enabled it also opens MainActivity
                        // in a new cleared task with the custom action.
                        disconnectHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // This code will run after a delay
                                if (disconnected && AppPreferences.isWalletAlertMe(getApplicationContext()) && !AppPreferences.isUserDismissedAlert(getApplicationContext())) {
                                    showNotification(getResources().getString(R.string.wallet_disconnected_notifn), getResources().getString(R.string.wallet_disconnected_notifn_message), 1);
                                    if (bluetoothAdapter.isEnabled()) {
                                        Intent intent = new Intent(TMDBluetoothHandlerService.this, com.lanvivel.trackmydevice.ui.activities.MainActivity.class);
                                        intent.setAction("DeviceTrackingServiceStatusReceiver"); // Set a custom action
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        // Remove the callbacks and messages after the delay
                                        disconnectHandler.removeCallbacksAndMessages(null);
                                    }
                                }
                            }
                        }, 15000);
                    }

                    retryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 1000);

                    // Try to reconnect
                    if (!reconnectRequested) {
                        // The first failure of a cycle takes the 3 s direct retry; once that retry
                        // has set reconnectRequested, later failures start a 15 s scan whose
                        // result drives the back-off.
                        retryAfterDelay();
                    } else {
                        setScanning(true);
                    }
                } else if (newState == BluetoothProfile.STATE_CONNECTED || newState == BluetoothProfile.STATE_CONNECTING) {
                    // Connecting is handled like connected here: the dismissal flag is cleared,
                    // the connected notification (flag 2) is shown, the CONNECTED event is posted
                    // and the disconnect-location flag is reset for the next outage.
                    disconnected = false;
                    AppPreferences.setUserDismissedAlert(getApplicationContext(), false);
                    showNotification(getResources().getString(R.string.wallet_connected_notifn), getResources().getString(R.string.wallet_connected_notifn_message), 2);
                    setConnectionState(WalletConnectionState.ConnectionState.CONNECTED);
                    BusProvider.getInstance().getBus().post(new BluetoothConnectionEvent());
                    AppPreferences.setWalletDisconLocSaved(getApplicationContext(), false);
                }

                // Only a connected state with success status resets the back-off, starts location
                // updates and asks for service discovery; the state posted just above as CONNECTED
                // is replaced by DISCOVERING_SERVICES in the same callback.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // Connection successful --> let's request the service discovery
                    resetRetryState();
                    requestLocationUpdates();
                    setConnectionState(WalletConnectionState.ConnectionState.DISCOVERING_SERVICES);
                    gatt.discoverServices();
                    AppPreferences.setWalletDisconLocSaved(getApplicationContext(), false);
                }
            } else {
                // Same permission handling as in onStartCommand: the permission alert uses flag 3
                // and the service stops.
                showNotification(getResources().getString(R.string.wallet_permission_alert_title), getResources().getString(R.string.wallet_location_permission_message), 3);
                running = false;
                stopSelf();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // On any other status nothing changes, so the characteristic fields keep what the
            // previous discovery set.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                try {

                    List<BluetoothGattService> services=  gatt.getServices();
                    // Cleared before the search so characteristics from an earlier client are not
                    // reused when the matching service is missing.
                    notifyCharacteristic = null;
                    writeCharacteristic = null;
                    // Services are checked in the order the client returns them; the notify check
                    // runs after each service, so the loop ends after the first service that
                    // yields the notify characteristic. UUID.toString gives lowercase hex, which
                    // is why lowercase literals match.
                    for (BluetoothGattService service : services)
                    {
                        if (service.getUuid().toString().equals("000056ef-0000-1000-8000-00805f9b34fb"))
                        {
                            List<BluetoothGattCharacteristic> characteristics= service.getCharacteristics();
                            for (BluetoothGattCharacteristic characteristic : characteristics) {
                                if (characteristic.getUuid().toString().equals("000034e2-0000-1000-8000-00805f9b34fb")) {
                                    notifyCharacteristic = characteristic;
                                }
                                else if (characteristic.getUuid().toString().equals("000034e1-0000-1000-8000-00805f9b34fb"))
                                {
                                    writeCharacteristic = characteristic;
                                }
                            }
                        }
                        if (notifyCharacteristic != null && notifyCharacteristic.getUuid().toString().equals("000034e2-0000-1000-8000-00805f9b34fb"))
                        {
                            // Enabling delivery on the client side is not enough on its own; the
                            // client configuration descriptor write below tells the peripheral to
                            // start sending notifications.
                            gatt.setCharacteristicNotification(notifyCharacteristic, true);

                            // UUID for the Client Characteristic Configuration Descriptor
                            UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

                            // Enable notifications on the notify characteristic
                            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(uuid);
                            // If the characteristic has no such descriptor, getDescriptor returns
                            // null, and the exception this raises is caught below, which also
                            // skips the battery request.
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // The Android GATT client runs one operation at a time, so the battery
                            // request is delayed by a fixed 1 s on the main looper to let this
                            // descriptor write finish first. That delayed runnable is not on any
                            // Handler that releaseResources clears; writeCommand's null checks
                            // cover a client closed in the meantime.
                            gatt.writeDescriptor(descriptor);

                            // After writing the descriptor, request the battery status
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The peripheral's reply arrives on the notify characteristic
                                    // and is parsed in handleBatteryUpdate.
                                    writeCommand("ATBATT");
                                }
                            }, 1000);
                            // Stops after the first service that provided the notify
                            // characteristic.
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Characteristics change
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Parsing is handed to characteristicHandler, which runs on the main thread, instead
            // of running on the GATT callback thread; releaseResources drops updates still queued.
            if (characteristic == null) return;

            // Use runnable
            characteristicHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleBatteryUpdate(characteristic);
                }
            });
        }




        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        // Disconnects first so the DISCONNECTED state is posted, then closes the client and clears
        // pending runnables and location updates; running is set to false so onDestroy sends no
        // status broadcast.
        private void cleanupAndStop() {
            disconnect();
            releaseResources();
            BusProvider.getInstance().getBus().post(new BluetoothDisconnectionEvent());
            running = false;
            stopSelf();
        }
    };

    /**
     * Only replies beginning with "ATBATT=" are handled. Example: "ATBATT=15" gives the substring
     * "15" after '=', level 15 is stored, and since 15 ≤ 20 a low-battery event or notification
     * follows. A value with trailing whitespace or nothing after '=' makes parseInt throw, and the
     * exception is caught, so the stored level is left as it was.
     */
    private void handleBatteryUpdate(BluetoothGattCharacteristic characteristic) {
        BatteryLevelHolder batteryLevelHolder = BatteryLevelHolder.getInstance();

        byte[] reply = characteristic.getValue();

        if (bytesStartWith(reply, "ATBATT=")) {
            // Extract battery level value
            try {
                String battery = new String(reply,"UTF-8");
                int battery_value = Integer.parseInt(battery.substring(battery.indexOf("=")+1, battery.length()));
                batteryLevelHolder.setLevel(battery_value);
                // The threshold is inclusive: exactly 20 already triggers the warning. The
                // foreground gets a bus event, the background gets a notification with flag 4,
                // which has its own notification id.
                if (battery_value <= 20) {
                    // Show notification
                    if (ActivityTracker.isInForeground()) {
                        BusProvider.getInstance().getBus().post(new WalletBatteryEvent(battery_value));
                    } else {
                        showNotification(getString(R.string.wallet_low_battery_text), getString(R.string.wallet_low_battery_message), 4);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cheap length check first, comparing the byte count with the prefix's character count: a
     * 5-byte reply against the 7-character "ATBATT=" returns false without decoding. Otherwise the
     * whole array is decoded as UTF-8 and tested with startsWith.
     */
    private boolean bytesStartWith(byte[] array, String prefix){
        if (array.length < prefix.length()){
            return false;
        }
        try {
            String text = new String(array, "UTF-8");
            if (!text.startsWith(prefix)) {
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            return false;
        }

        return true;
    }

    @Override
    public void onCreate() {
        TAG = getClass().getSimpleName();
        scanTimeoutHandler = new Handler();
        scanStopHandler = new Handler();
        retryHandler = new Handler();
        workHandler = new Handler();
        disconnectHandler = new Handler();
        characteristicHandler = new Handler();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The foreground notification is posted from onCreate so it is in place right after
        // startForegroundService is used to start the service.
        startForegroundNotification();

        // Only one of the two scanners is built; the other stays null, and setScanning checks for
        // null before using either.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            lollipopScanner = new LollipopScanner();
        } else {
            legacyScanner = new LegacyLeScanner();
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // The adapter state receiver and bus registration happen only with location permission;
        // unregisterStateReceiver catches the IllegalArgumentException raised when they were never
        // registered.
        if (AppUtils.hasLocationPermission()) {
            registerStateReceiver();
        }
        super.onCreate();
    }

    /**
     * A null intent is what the system passes when it restarts a sticky service; the service then
     * starts itself again in the way its API level needs and carries on with the same setup.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppUtils.hasLocationPermission()) {
            if (intent == null) {
                Intent foregroundServiceIntent = new Intent(this, TMDBluetoothHandlerService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.startForegroundService(foregroundServiceIntent);
                } else {
                    this.startService(foregroundServiceIntent);
                }
            }

            // Each start begins from a closed client with no pending runnables or location
            // updates; this must come before initLocationClient replaces locationCallback, or
            // updates for the old callback could no longer be removed.
            releaseResources();

            userData = AppPreferences.getUserData(getApplicationContext());
            if (userData == null) {
                running = false;
                stopSelf();
            } else {
                // The device object is cleared so connect builds a fresh one from the stored
                // address.
                targetAddress = userData.getCloveDeviceBleId();
                targetDevice= null;
                initLocationClient();
                connectIfEnabled();
            }
        } else {
            showNotification(getResources().getString(R.string.wallet_permission_alert_title), getResources().getString(R.string.wallet_location_permission_message), 3);
            running = false;
            stopSelf();
        }
        // START_STICKY is returned on every path, including the ones that have just called
        // stopSelf.
        return START_STICKY;
    }

    private void registerStateReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateReceiver, filter);
        BusProvider.getInstance().getBus().register(this);
    }

    /**
     * Uses the shared FusedLocationTracker instance; updates are only requested later, once a
     * connection succeeds.
     */
    private void initLocationClient() {
        locationManager = FusedLocationTracker.getInstance();
        locationManager.start(this);

        createLocationCallback();
    }

    private void createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result is ignored so lastLocation keeps the previous fix.
                if (locationResult == null) {
                    return;
                }
                    lastLocation = locationResult.getLastLocation();
            }
        };
    }

    /**
     * Does nothing while the adapter is missing or off; the STATE_ON branch of stateReceiver calls
     * connect once Bluetooth comes back.
     */
    private void connectIfEnabled() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            connect(false);
        }
    }

    /**
     * getRemoteDevice builds a device object from the address without scanning and needs uppercase
     * hex, hence toUpperCase; the scan path is taken only when it yields null.
     */
    void connect(boolean reConnect) {
        if (AppUtils.isNullOrEmpty(targetAddress)) return;

        targetDevice = bluetoothAdapter.getRemoteDevice(targetAddress.toUpperCase());
        if (targetDevice == null) {
            // Start scanning.
            setScanning(true);
        } else {
            connectGatt(reConnect);
        }
    }

    // flag true starts a timed scan followed by a connection attempt,
    // flag false stops scanning
    private void setScanning(boolean flag) {

        // The timeout is posted before the scan starts, so every started scan is stopped after
        // SCAN_PERIOD and followed by a decision.
        if (flag) {
            scanTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Gatt connect
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        if(lollipopScanner != null) {
                            lollipopScanner.stopScan();
                        }
                    } else {
                        if(legacyScanner != null) {
                            legacyScanner.stopScan();
                        }
                    }

                    // Without a pending reconnect the scan always ends in a direct connect. With
                    // one, a missed device leads to back-off, a seen device after a last status of
                    // 133 leads to a fresh client and another scan, and otherwise to a direct
                    // connect.
                    if(!reconnectRequested) {
                        connectGatt(false);
                    } else {
                        // reconnect requested runs here
                        if (!deviceFound) {
                            // Device is not in range: back off and retry
                            increaseRetryDelay();
                        } else if (lastGattStatus == 133) {
                            // Closing the client first means the new scan and the connect after it
                            // start without the old client.
                            closeGatt();
                            setScanning(true);
                        } else {
                            connectGatt(false);
                        }
                    }
                }
            }, SCAN_PERIOD);

            // Start scanning
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if(lollipopScanner != null) {
                    lollipopScanner.startScan();
                }
            } else {
                if(legacyScanner != null) {
                    legacyScanner.startScan();
                }
            }
        } else {
            // Stops only the scanner built for this API level; a pending timeout posted earlier is
            // not removed here.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if(lollipopScanner != null) {
                    lollipopScanner.stopScan();
                }
            } else {
                if(legacyScanner != null) {
                    legacyScanner.stopScan();
                }
            }
        }
    }


    /**
     * Example from a reset: counts 0–2 each add one and keep the 10 s delay, 3–5 use 30 s, 6–8 use
     * 60 s; from 9 on the count stops growing and every retry waits 5 minutes until
     * resetRetryState runs.
     */
    private void increaseRetryDelay() {

        if (retryCount < 3) {
            retryCount++;
            scheduleReconnect();
        } else if (retryCount >= 3 && retryCount < 6) {
            retryCount++;
            retryDelay = 30000; // 30 seconds
            scheduleReconnect();
        } else if (retryCount >= 6 && retryCount < 9) {
            retryCount++;
            retryDelay = 60000; // 1 minute
            scheduleReconnect();
        } else if (retryCount >= 9) {
            // After 9 retries, wait for 5 minutes before retrying again
            retryDelay = 300000; // 5 minutes in milliseconds
            scheduleReconnect();
        }

    }

    /**
     * autoConnect=false makes a direct attempt. reconnect=true only ever sets reconnectRequested;
     * false leaves it as it is. A client left from an earlier attempt is closed before the new
     * one replaces it.
     */
    private void connectGatt(boolean reconnect) {

        // Returns quietly while Bluetooth is off; the STATE_ON broadcast starts a new attempt
        // later.
        if (!bluetoothAdapter.isEnabled()) return;

        if (targetDevice == null) {
            // With no device object it goes back through connect(false), which builds one from the
            // address or scans.
            connectIfEnabled();
        } else {
            try {
                if (reconnect) {
                    reconnectRequested = true;
                }

                // The field is set directly without a bus event, while the old client is closed
                // just below so its callbacks stop before the new client replaces it.
                connectionState = WalletConnectionState.ConnectionState.DISCONNECTED;
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                }
                // Results arrive in gattCallback; the returned client is kept so closeGatt,
                // disconnect and writeCommand can reach it.
                bluetoothGatt = targetDevice.connectGatt(getApplicationContext(), false, gattCallback);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    @Override
    public void onDestroy() {

        // Cleanup runs after super.onDestroy; the scanners are dropped first, so a setScanning
        // call reached later does nothing because of its null checks.
        super.onDestroy();

        legacyScanner = null;
        lollipopScanner = null;

        releaseResources();
        unregisterStateReceiver();
        resetRetryState();
        // Tells listeners the service ended while alerts are enabled and no shown stop path had
        // marked it as not running.
        if(AppPreferences.isWalletAlertMe(this) && running) {
            Intent intent = new Intent("DeviceTrackingServiceStatusReceiver");
            sendBroadcast(intent);
        }
    }

    /**
     * Public so callers can tear down the link without stopping the service; onStartCommand also
     * calls it to start each run clean.
     */
    public void releaseResources() {
        closeGatt();
        if (scanTimeoutHandler != null) {
            scanTimeoutHandler.removeCallbacksAndMessages(null);
        }
        if (scanStopHandler != null) {
            scanStopHandler.removeCallbacksAndMessages(null);
        }
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
        if (characteristicHandler != null) {
            characteristicHandler.removeCallbacksAndMessages(null);
        }
        if (disconnectHandler != null) {
            disconnectHandler.removeCallbacksAndMessages(null);
        }
        removeLocationUpdates();
    }

    /**
     * Needs both initLocationClient and createLocationCallback to have run; before that it does
     * nothing.
     */
    private void requestLocationUpdates() {
        if (locationManager != null && locationCallback != null) {
            locationManager.requestLocationUpdates(getApplicationContext(), locationCallback);
        }
    }

    /**
     * Safe to call repeatedly; disconnects, Bluetooth off and releaseResources all call it.
     */
    private void removeLocationUpdates() {
        if (locationManager != null && locationCallback != null) {
            locationManager.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Both registrations are undone together; if the receiver was never registered the exception
     * is caught.
     */
    private void unregisterStateReceiver() {
        try {
            unregisterReceiver(stateReceiver);
            BusProvider.getInstance().getBus().unregister(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // Disconnect without closing the GATT client
    public void disconnect() {
        // Keeps the client open so the stack still reports the disconnect through
        // onConnectionStateChange; the state event is posted here without waiting for it.
        if (bluetoothGatt == null) { return; }

        bluetoothGatt.disconnect();
        setConnectionState(WalletConnectionState.ConnectionState.DISCONNECTED);
    }

    /**
     * After close the client delivers no further callbacks, so the DISCONNECTED state is posted
     * here; the null field is what connectGatt and writeCommand check before using a client.
     */
    public void closeGatt() {

        if (bluetoothGatt == null) { return; }
        try
        {
            bluetoothGatt.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        bluetoothGatt = null;
        setConnectionState(WalletConnectionState.ConnectionState.DISCONNECTED);
    }

    public WalletConnectionState.ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Does nothing until discovery has found the write characteristic and a client exists;
     * text.getBytes uses the platform default charset, which is UTF-8 on Android, so ASCII
     * commands such as "ATBATT" map one character to one byte.
     */
    public void writeCommand(String text) {

        if (writeCharacteristic != null && bluetoothGatt != null) {
            writeCharacteristic.setValue(text.getBytes());
            bluetoothGatt.writeCharacteristic(writeCharacteristic);
        }
    }



    /**
     * On O and later it creates the low-importance channel that showNotification also posts to, so
     * alerts depend on this channel existing; older versions use the builder without a channel.
     */
    private void startForegroundNotification() {

        Notification notification;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "wallet_noti_channel_id";
            String channelName = getString(R.string.titan_notification_fg_msg);
            int importance = NotificationManager.IMPORTANCE_LOW;


            NotificationChannel notificationChannel = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.titan_radar_app_icon))
                    .setSmallIcon(R.mipmap.titan_radar_app_icon)
                    .setContentIntent(createContentIntent())
                    .setContentText(getString(R.string.titan_notification_fg_msg))
                    .setAutoCancel(true)
                    .build();

        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.titan_radar_app_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.titan_radar_app_icon))
                    .setContentText(getString(R.string.titan_notification_fg_msg))
                    .setAutoCancel(true)
                    .build();

        }

        // Notification id 1 is not used by showNotification, which posts to 111 and 4, so alerts
        // never replace the foreground notification.
        startForeground(1, notification);
    }

    /**
     * An implicit intent with the "physicalwalletscreen" action; with request code 0 and
     * FLAG_UPDATE_CURRENT it resolves to the same PendingIntent as the one built in
     * showNotification.
     */
    private PendingIntent createContentIntent() {
        Intent resultIntent = new Intent();
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.setAction("physicalwalletscreen");

        return PendingIntent.getActivity(
                this, // the activity context
                0,  // request code is not used at the moment
                resultIntent,   // the intent to start
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Example: a disconnected alert (flag 1) and a later connected alert (flag 2) both use id 111,
     * so the second replaces the first, while a low-battery alert (flag 4) uses id 4 and stays
     * beside them.
     */
    public void showNotification(String alert_title, String alert_msg, int alert_flag) {

        final String TITAN_ALERT_NOTIFICATION_CHANNEL_ID = "wallet_noti_channel_id";

        int NOTIFICATION_ALERT_ID = 111;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent();
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        resultIntent.setAction("physicalwalletscreen");

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, // the activity context
                0,  // notification id is not used at the moment
                resultIntent,   // the intent to start
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Small icon, title, content intent, big text style, low priority (-1) and text
        NotificationCompat.Builder alertNotificationBuilder =
                new NotificationCompat.Builder(this, TITAN_ALERT_NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_wallet_noti_icon)
                        .setContentTitle(alert_title)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(alert_msg))
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentText(alert_msg);

        // Only flag 1 gets the disconnected icon; every other flag, including the permission (3)
        // and battery (4) alerts, gets the connected icon.
        if (alert_flag == 1) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wallet_discon_notifn_icon);
            alertNotificationBuilder.setLargeIcon(bitmap);
        } else  {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wallet_connec_notifn_icon);
            alertNotificationBuilder.setLargeIcon(bitmap);
        }

        if (notificationManager != null) {
            Notification alertNotification = alertNotificationBuilder.build();

            // Auto-cancel is set on the built notification so a tap dismisses it.
            alertNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (alert_flag == 4) {
                notificationManager.notify(alert_flag, alertNotification);
            } else {
                notificationManager.notify(NOTIFICATION_ALERT_ID, alertNotification);
            }
        }
    }

    /**
     * Follows adapter power changes: the link is re-established and location tracking resumed when
     * Bluetooth turns on, and tracking stops with an alert when it turns off.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // A missing extra gives ERROR, which matches no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    // Adapter off: the user is alerted with flag 1 and location tracking stops; no
                    // reconnect is attempted until STATE_ON.
                    case BluetoothAdapter.STATE_OFF:
                        handleBluetoothOff();
                        removeLocationUpdates();
                        break;

                    case BluetoothAdapter.STATE_DISCONNECTING:
                        closeGatt();
                        break;

                    // Adapter on: a connection to the saved device is started and location updates
                    // are requested again.
                    case BluetoothAdapter.STATE_ON:
                        handleBluetoothOn();
                        requestLocationUpdates();
                        break;
                }
            }
        }

        private void handleBluetoothOff() {
            if (bluetoothWasEnabled) {
                bluetoothWasEnabled = false;
            }
            // Uses flag 1, so it shares id 111 with the link alerts and shows the disconnected
            // icon.
            showNotification(getResources().getString(R.string.bluetooth_off), getResources().getString(R.string.bt_disabled_message), 1);
        }

        // connect(false) rebuilds the device from the stored address and opens a new client
        // without marking a reconnect.
        private void handleBluetoothOn() {
            if (bluetoothWasEnabled) {
                bluetoothWasEnabled = false;
            }
            // Connect to the saved device
            connect(false);
        }

    };

        /**
         * Called when the device is seen, on a successful connection and on destroy. retryDelay is
         * set back to 10 s.
         */
        public void resetRetryState() {
        // Clearing the flag also means the next disconnect takes the 3 s direct retry path before
        // any scanning.
        reconnectRequested = false;
        retryCount = 0;
        retryDelay = 10000;
    }
}
