package unnamed;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The wallets found by the sign-up scan, each once, for the life of the process.
 */
public class PairedDeviceStore {
    private static final PairedDeviceStore instance = new PairedDeviceStore();
    private final List<BluetoothDevice> devices = new ArrayList<>();

    public static PairedDeviceStore getInstance() {
        return instance;
    }

    public synchronized List<BluetoothDevice> getDevices() {
        return new ArrayList<>(devices);
    }

    public synchronized void addDevice(BluetoothDevice device) {
        if (!devices.contains(device)) {
            devices.add(device);
        }
    }
}
