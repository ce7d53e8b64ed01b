/*
 * Wraps one Bluetooth LE adapter and at most one GATT client for the pairing screen, and passes
 * every event to the GattEventListener. initialize() must run first: until the adapter is set, the
 * scanners' start and stop calls do nothing and connect cannot reach a device. Results from either
 * scanner become onDeviceFound calls. A link opened by connect reports itself on success, starts
 * service discovery, and then relays discovered services, notifications with their UTF-8 text, and
 * write completions. The retry count is only kept here; the caller decides when to scan again.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.lanvivel.trackmydevice.ui.activities.WalletPairActivity;

import java.nio.charset.Charset;

/**
 * BLE scanner and GATT client of the pairing screen. It reports every advertiser it sees, connects
 * to the chosen address, discovers its services, writes commands and passes the wallet's
 * notifications on as text, all through the GattEventListener. One retry of an empty scan is
 * allowed.
 */
public class WalletScanner {

    /**
     * With a limit of 1, canRetryScan stays true only until registerRetry has been called once,
     * and nothing here resets the count.
     */
    private static final int MAX_SCAN_RETRIES = 1;

    private final WalletPairActivity activity;
    private final GattEventListener listener;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Replaced by connect and set to null by close; write checks it before sending anything.
     */
    private BluetoothGatt bluetoothGatt;
    private int scanRetries;

    /** Scanner for API 21 and above. */
    public final LollipopScanner lollipopScanner = new LollipopScanner();
    /** Scanner for older versions. */
    public final LegacyScanner legacyScanner = new LegacyScanner();

    public WalletScanner(WalletPairActivity activity, GattEventListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Takes the adapter; must run before the first scan.
     */
    public void initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    public boolean canRetryScan() {
        return scanRetries < MAX_SCAN_RETRIES;
    }

    public void registerRetry() {
        scanRetries++;
    }

    /**
     * Stops scanning and drops the GATT client.
     */
    public void close() {
        // Both scanners are stopped because this object does not record which one was started.
        lollipopScanner.stopScan();
        legacyScanner.stopScan();
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            // Clearing the field makes later write calls return false instead of using a closed
            // client.
            bluetoothGatt = null;
        }
    }

    /**
     * Connects directly to the device with this address.
     */
    public void connect(String address) {
        if (bluetoothGatt != null) {
            // An earlier client is closed before it is replaced, so repeated connect calls do not
            // leave open clients behind.
            bluetoothGatt.close();
        }
        // getRemoteDevice accepts only upper-case hex addresses, so "c0:ff:ee:00:00:01" is turned
        // into "C0:FF:EE:00:00:01" first.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address.toUpperCase());
        // autoConnect is false, so this is a direct attempt, and its results arrive on
        // gattCallback.
        bluetoothGatt = device.connectGatt(activity, false, gattCallback);
    }

    /**
     * Writes the bytes to the characteristic; false when nothing is connected or the write is
     * refused.
     */
    public boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (bluetoothGatt == null || characteristic == null) {
            return false;
        }
        // The bytes are stored on the characteristic object, which writeCharacteristic then sends;
        // completion comes back through onCharacteristicWrite.
        characteristic.setValue(value);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a successful connect starts service discovery. Any failing status, even with
            // STATE_CONNECTED, or a disconnect goes to onDisconnected. A success with a
            // transitional state such as connecting matches neither branch.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                listener.onConnectionChanged(gatt, gatt.getDevice());
                gatt.discoverServices();
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                listener.onDisconnected(gatt, gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery produces no listener call.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                listener.onServicesDiscovered(gatt, gatt.getDevice(), gatt.getServices());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // A null value is passed on as null bytes with empty text; otherwise the listener gets
            // both the raw bytes and their UTF-8 decoding.
            String text = value == null ? "" : new String(value, Charset.forName("UTF-8"));
            // Notifications carry no status, so GATT_SUCCESS is passed as a fixed value, along
            // with the UUID as a string.
            listener.onCharacteristicData(gatt, gatt.getDevice(), characteristic.getService(), characteristic,
                    characteristic.getUuid().toString(), BluetoothGatt.GATT_SUCCESS, value, text);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only the characteristic, its service and its UUID string are passed on; the status
            // parameter is not.
            listener.onCharacteristicWritten(gatt, gatt.getDevice(), characteristic.getService(), characteristic,
                    characteristic.getUuid().toString());
        }
    };

    /**
     * Scans with the BluetoothLeScanner, all advertisers, at low latency.
     */
    public class LollipopScanner {
        private final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // A result may lack a scan record, in which case the listener gets null bytes.
                listener.onDeviceFound(result.getDevice(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }
        };

        public void startScan() {
            // getBluetoothLeScanner returns null while Bluetooth is off, so the scan is skipped
            // without any error.
            if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
                // A null filter list reports every advertiser, and low-latency mode scans with the
                // highest duty cycle.
                bluetoothAdapter.getBluetoothLeScanner().startScan(null,
                        new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
            }
        }

        public void stopScan() {
            // stopScan needs the same callback object that startScan registered, which is why it
            // is kept in a field.
            if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        }
    }

    /**
     * Scans with the adapter's startLeScan.
     */
    public class LegacyScanner {
        private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // RSSI is dropped, so this scanner and LollipopScanner hand the listener the same
                // two values.
                listener.onDeviceFound(device, scanRecord);
            }
        };

        public void startScan() {
            if (bluetoothAdapter != null) {
                // The same callback field is later given to stopLeScan to end this scan.
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        }

        public void stopScan() {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
    }
}
