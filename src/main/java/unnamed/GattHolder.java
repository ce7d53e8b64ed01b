package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * This class holds the current Bluetooth Gatt and Gatt Characteristic.
 *  @see BluetoothGatt
 *  @see BluetoothGattCharacteristic
 */
public class GattHolder {
    /**
     * Process-wide static slots that return whatever was set last. Both are null until set.
     */
    private static BluetoothGatt gatt;
    private static BluetoothGattCharacteristic characteristic;

    public static BluetoothGatt getGatt() {
        return gatt;
    }

    public static void setGatt(BluetoothGatt _gatt) {
       gatt=_gatt;
    }

    public static BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public static void setCharacteristic(BluetoothGattCharacteristic _characteristic) {
       characteristic=_characteristic;
    }
}
