package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

/**
 * GATT callback of a BleConnectTask: hands the client to the task once it is connected.
 */
public class GattCallback extends BluetoothGattCallback {
    private final BleConnectTask task;

    public GattCallback(BleConnectTask task) {
        this.task = task;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            task.publishGatt(gatt);
        }
    }
}
