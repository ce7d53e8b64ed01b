/*
 * Runs a one-shot Bluetooth LE scan of 15 seconds and collects devices whose name contains
 * "clove_1_tws". Once the scan ends, it adds each found device that PairedDeviceStore does not
 * already hold and stops itself. onStartCommand decides whether to scan: it stops at once on a
 * null intent or with Bluetooth off. On Android M and later with GPS off, it registers
 * GpsLocationReceiver and waits for GPS to come on. Scan results, GATT notifications and analytics
 * events are all posted to Handlers built on the service's thread, so the found-device list is
 * only changed there. onDestroy releases the scan, any GATT connection and the receiver.
 */
package com.lanvivel.trackmydevice.ble;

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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import unnamed.AnalyticsEvent;
import unnamed.AnalyticsTracker;
import unnamed.AppUtils;
import unnamed.BusProvider;
import unnamed.NotificationLogger;
import unnamed.PairedDeviceStore;
import unnamed.TapEvent;

/**
 * The SignupBluetoothHelperService scans for nearby matching BLE devices for 15 seconds, stores the ones
 * that are not yet known and then stops itself.
 *
 */
public class SignupBluetoothHelperService extends Service {

    private static final String TAG = SignupBluetoothHelperService.class.getSimpleName();
    /**
     * Set from onConnectionStateChange so that releaseBluetooth has a connection to close; it
     * stays null until a GATT callback arrives.
     */
    private BluetoothGatt gatt;
    private Handler scanStopHandler;
    /**
     * True from the start of a scan until it stops; GpsLocationReceiver checks it so that a
     * provider change does not start a second scan.
     */
    private boolean scanning = false;
    /**
     * Set once the notification descriptor write has been issued, and cleared by any failed
     * connection state change.
     */
    private boolean notificationsEnabled = false;

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private GpsLocationReceiver gpsReceiver;
    /**
     * Filled by captureAlertCharacteristic and null until then.
     */
    private BluetoothGattCharacteristic alertLevelCharacteristic;
    /**
     * Starts false; notifyTap posts nothing while it is false.
     */
    private boolean tapEnabled = false;
    /**
     * *****************
     * ****************CALL BACK HANDLERS*********************
     */
    private Handler gattHandler;
    /**
     * A successful connection leads to service discovery, a successful discovery leads to
     * enableNotifications, and each changed characteristic is passed to handleNotification through
     * callbackHandler.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Created when the service instance is built, so notification handling runs on that thread
        // rather than on the Bluetooth binder thread that delivers these callbacks.
        Handler callbackHandler = new Handler();

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

            // Keeps the latest GATT object even for failed states, so releaseBluetooth can still
            // close it.
            SignupBluetoothHelperService.this.gatt = gatt;
            // Any non-success status counts as a failed connection, whatever newState is:
            // notifications are marked off and a failure event is logged 100 ms later.
            if (status != BluetoothGatt.GATT_SUCCESS) {

                notificationsEnabled = false;
                analyticsHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AnalyticsTracker.getInstance().logEvent(AnalyticsEvent.WATCH_ACTION, "background_bt_connect_failure_could_not_connect", "background_bt_init_service", "service");
                        } catch (Exception e) {

                        }
                    }
                }, 100);

            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {

                // Discover services
                gatt.discoverServices();

            }

        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // Only a successful discovery subscribes and logs success; a failed discovery is
            // dropped without logging.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Enable notifications for characteristic & descriptor
                enableNotifications(gatt);

                analyticsHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AnalyticsTracker.getInstance().logEvent(AnalyticsEvent.WATCH_ACTION, "background_bt_connect_success", "background_bt_init_service", "service");
                        } catch (Exception e) {

                        }

                    }
                }, 100);
            }

        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

            // A null characteristic is ignored before anything is posted.
            if (characteristic == null) {
                return;
            }

            callbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    handleNotification(characteristic);
                }

            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, int rssi, int status) {

        }


        // Looks through all discovered services for service 000056ef and, inside it, for
        // characteristic 000034e2, comparing UUID strings without regard to case.
        // setCharacteristicNotification only turns on delivery locally. So the client
        // configuration descriptor 00002902 is also written with ENABLE_NOTIFICATION_VALUE, which
        // asks the device to send notifications.
        private void enableNotifications(BluetoothGatt gatt) {

            // Any exception during the search is caught and reported as a no-devices-found event,
            // for example when the characteristic lacks the descriptor and setValue is called on
            // null.
            try {
                for (BluetoothGattService service : gatt.getServices()) {
                    if (service != null && service.getUuid() != null) {

                        if ("000056ef-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(service.getUuid().toString())) {

                            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

                            for (BluetoothGattCharacteristic characteristic : characteristics) {

                                if ("000034e2-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(characteristic.getUuid().toString())) {

                                    gatt.setCharacteristicNotification(characteristic, true);
                                    final BluetoothGattDescriptor configDescriptor = characteristic.getDescriptor(
                                            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    configDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    gatt.writeDescriptor(configDescriptor);
                                    notificationsEnabled = true;

                                } else if ("00001802-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(service.getUuid().toString())) {
                                    captureAlertCharacteristic(service);
                                }
                            }
                        }

                    }
                }
            } catch (Exception ex) {

                analyticsHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AnalyticsTracker.getInstance().logEvent(AnalyticsEvent.WATCH_ACTION, "background_bt_connect_failure_no_devices_found", "background_bt_init_service", "service");
                        } catch (Exception e) {

                        }

                    }
                }, 100);


            }


        }


    };
    /**
     * Each advertisement is posted to scanCallbackHandler, and a matching device is kept once,
     * ordered by a running maximum. Starting from -1000, readings of -70, -85 and -60 give the
     * order -60, -70, -85: each new maximum goes to index 0 and any other reading is appended.
     * Only the first entry is sure to be the strongest, since -80 and then -75 arriving after -70
     * stay in arrival order.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, byte[] bytes) {

            scanCallbackHandler.post(new Runnable() {
                @Override
                public void run() {

                    String name = bluetoothDevice.getName();

                    if (isCloveDevice(bluetoothDevice)) {

                        // Skip devices that are already in the list
                        if (foundDevices.contains(bluetoothDevice)) {
                            // contains relies on BluetoothDevice equality, which compares hardware
                            // addresses, so repeated advertisements from one device are dropped.
                            return;
                        }

                        // Add device to list, the strongest signal so far goes first
                        if (rssi > strongestRssi) {
                            foundDevices.add(0, bluetoothDevice);
                            strongestRssi = rssi;

                        } else {
                            foundDevices.add(bluetoothDevice);
                        }

                    }


                }
            });

        }
    };

    /**
     * Matches when the lowercased name contains "clove_1_tws", so "CLOVE_1_TWS_L" qualifies. A
     * null name yields false, either through AppUtils.isNullOrEmpty or through the catch that
     * absorbs the exception from toLowerCase.
     */
    private boolean isCloveDevice(BluetoothDevice bluetoothDevice) {

        String name = bluetoothDevice.getName();
        boolean cloveDevice = false;

        try {
            if (!AppUtils.isNullOrEmpty(name) && name.toLowerCase().contains("clove_1_tws")) {
                cloveDevice = true;
            }
        } catch (Exception e) {

        }

        return cloveDevice;
    }

    private Handler scanCallbackHandler;

    /**
     * The running maximum RSSI of accepted devices; -1000 lies below any real reading, so the
     * first match always goes to index 0.
     */
    int strongestRssi = -1000;
    private Handler tapHandler;
    private Handler notifyHandler;
    private Handler idleHandler;
    private Handler connectHandler;
    private Handler analyticsHandler;

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    @Override
    public void onCreate() {

        // Initialize the bluetooth adapter
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; onStartCommand checks the adapter
        // through isBluetoothEnabled before any scan uses this one.
        bluetoothAdapter = bluetoothManager.getAdapter();

        gpsReceiver = new GpsLocationReceiver();
        // Every Handler is created here on the service's main thread, so every Runnable posted to
        // them runs on that thread.
        scanStopHandler = new Handler();
        gattHandler = new Handler();
        connectHandler = new Handler();

        //Callback handlers
        scanCallbackHandler = new Handler();
        tapHandler = new Handler();
        notifyHandler = new Handler();
        idleHandler = new Handler();

        //Analytics handler
        analyticsHandler = new Handler();

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every path returns START_NOT_STICKY, so the system does not restart the service after
        // killing it; a null intent gets no work at all.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // With Bluetooth off, a failure event is logged right away and the service stops without
        // scanning.
        if (!isBluetoothEnabled()) {

            try {

                AnalyticsTracker.getInstance().logEvent(AnalyticsEvent.WATCH_ACTION, "background_bt_connect_failure_bt_not_enabled", "background_bt_init_service", "service");
            } catch (Exception e) {

            }
            stopSelf();
            return START_NOT_STICKY;
        }

        boolean isGpsProviderEnabled = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);

        // On Android M and later with GPS off, no scan starts and the service stays alive until
        // the receiver sees GPS come on; below M the scan starts whatever the GPS state.
        if (!isGpsProviderEnabled && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));


            return START_NOT_STICKY;
        }

        setScanning(true);
        return START_NOT_STICKY;
    }

    /**
     * Looks the adapter up afresh and returns false when the device has none or it is switched
     * off.
     */
    private boolean isBluetoothEnabled() {

        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Enabling posts the 15000 ms stop before starting the scan, so every scan it starts ends in
     * finishScan and stopSelf. Disabling only stops the scan and schedules nothing.
     */
    private void setScanning(boolean enable) {
        if (enable) {

            scanStopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    SignupBluetoothHelperService.this.scanning = false;
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    finishScan();

                }
            }, 15000);

            this.scanning = true;
            // Let us start the scan
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {

            SignupBluetoothHelperService.this.scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);

        }
    }

    /**
     * With an empty list it only stops the service. stopSelf leads to onDestroy and
     * releaseBluetooth.
     */
    private void finishScan() {

        if (foundDevices.size() > 0) {

            for (BluetoothDevice bluetoothDevice : foundDevices) {

                if (!PairedDeviceStore.getInstance().getDevices().contains(bluetoothDevice)) {
                    // Store devices that are not known yet
                    PairedDeviceStore.getInstance().addDevice(bluetoothDevice);

                }
            }
        }

        stopSelf();
    }


    /**
     * Logs every notification through NotificationLogger; for characteristic 000034e2, a value of
     * any length results in notifyTap(1).
     */
    private void handleNotification(BluetoothGattCharacteristic characteristic) {

        String uuid = characteristic.getUuid().toString();
        NotificationLogger.log();

        if (uuid.equalsIgnoreCase("000034e2-0000-1000-8000-00805f9b34fb")) {

            if (characteristic.getValue().length == 3) {

                notifyTap(1);

            } else {

                notifyTap(1);

            }

        }

    }

    /**
     * Looks up characteristic 00002A06 in the given service; the result is null when the service
     * lacks it.
     */
    private void captureAlertCharacteristic(BluetoothGattService cloveService) {

        alertLevelCharacteristic = cloveService.getCharacteristic(UUID.fromString("00002A06-0000-1000-8000-00805F9B34FB"));

    }

    /**
     * When tapEnabled is set, posts a TapEvent carrying the count on the shared bus and logs a tap
     * event 100 ms later; otherwise it does nothing.
     */
    private void notifyTap(int count) {

        if (tapEnabled) {

            BusProvider.getInstance().getBus().post(new TapEvent(count));
            analyticsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AnalyticsTracker.getInstance().logEvent(AnalyticsEvent.WATCH_ACTION, "background_bt_tap_detected", "background_bt_init_service", "service");
                    } catch (Exception e) {

                    }

                }
            }, 100);

        }

    }

    @Override
    public void onDestroy() {

        releaseBluetooth();
        super.onDestroy();

    }

    /**
     * A single catch covers all three steps. It absorbs the IllegalArgumentException from
     * unregistering a receiver that was never registered, the usual case when GPS was already on.
     * An exception in an earlier step skips the steps after it.
     */
    public void releaseBluetooth() {

        try {

            bluetoothAdapter.stopLeScan(leScanCallback);

            if (gatt != null) {
                gatt.close();
            }
            unregisterReceiver(gpsReceiver);
        } catch (Exception e) {

        }

    }

    /**
     * Changed only by leScanCallback on scanCallbackHandler's thread and read by finishScan; index
     * 0 holds the strongest signal seen so far.
     */
    public ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();

    public Handler uiHandler = new Handler();


    /**
     * Returned from onBind for every binding; it declares no methods.
     */
    public class LocalBinder extends Binder {

    }

    /**
     * Registered only by onStartCommand, when GPS is off on Android M or later, and unregistered
     * in releaseBluetooth.
     */
    public class GpsLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A provider change starts the scan once location is on, unless one is already running.
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED") && !scanning
                    && ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Starting here also schedules the 15-second stop, so the service ends after this
                // one scan.
                setScanning(true);
            }

        }
    }


}
