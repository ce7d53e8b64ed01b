/*
 * Starts one Bluetooth LE scan on a start command that finds the adapter on and the platform at
 * Lollipop or later, and keeps it running until the service is destroyed. While that scan runs,
 * further start commands change nothing. Each found address is logged with the panic code of the
 * start that began the scan.
 */
package lanvivel.commons.nearbydevices;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Scans for Bluetooth LE devices near this phone while a panic ("panic_code_extra") is on, and
 * logs each device found once. The scan stops when the service is stopped.
 */
public class ScanNearByDeviceService extends Service {
    private static final String TAG = ScanNearByDeviceService.class.getSimpleName();

    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null code instead of an exception.
        final String panicCode = intent == null ? null : intent.getStringExtra("panic_code_extra");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (scanner == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && adapter != null && adapter.isEnabled()) {
            scanner = adapter.getBluetoothLeScanner();
            scanCallback = new ScanCallback() {
                private final Set<String> found = new HashSet<>();

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Set.add returns false for an address already seen, so each device is logged
                    // once per scan.
                    if (found.add(result.getDevice().getAddress())) {
                        Log.i(TAG, "Panic " + panicCode + ": device near by " + result.getDevice().getAddress());
                    }
                }
            };
            try {
                scanner.startScan(scanCallback);
            } catch (SecurityException e) {
                // Clearing scanner lets a later start command try again, and keeps onDestroy from
                // stopping a scan that never began.
                scanner = null;
            }
        }
        // If the process is killed, the system does not recreate the service, so no scan resumes
        // by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (Exception e) {
                Log.w(TAG, "Could not stop the scan", e);
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
