/*
 * Declares callbacks for Bluetooth LE events: scan results, connection and status changes, service
 * discovery, and characteristic discovery, values, data and writes. Every callback except
 * onDeviceFound carries the BluetoothGatt and device involved. GattEventAdapter gives all of them
 * empty bodies, so a listener can extend it and override only the events it handles; any callback
 * left alone does nothing.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public abstract interface GattEventListener
{

  /**
   * Receives both the raw value bytes and a separate text form, plus the UUID as a string and an
   * integer status.
   */
  public abstract void onCharacteristicData(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String uuid, int status, byte[] value, String valueText);

  public abstract void onCharacteristicFound(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic);

  public abstract void onCharacteristicValue(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String value);

  public abstract void onCharacteristicWritten(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String value);

  public abstract void onConnectionChanged(BluetoothGatt gatt, BluetoothDevice device);

  /**
   * The only callback without a BluetoothGatt argument; it takes a device and its raw scan record.
   */
  public abstract void onDeviceFound(BluetoothDevice device, byte[] scanRecord);

  public abstract void onDisconnected(BluetoothGatt gatt, BluetoothDevice device);

  /**
   * Delivers the whole service list in one call, while onCharacteristicFound reports one
   * characteristic at a time.
   */
  public abstract void onServicesDiscovered(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services);

  public abstract void onStatusChanged(BluetoothGatt gatt, BluetoothDevice device, int status);

  /**
   * Empty implementations of all nine callbacks. Because each method is a no-op, an event that a
   * subclass does not override is silently dropped.
   */
  public static class GattEventAdapter
    implements GattEventListener
  {
    public void onCharacteristicData(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String uuid, int status, byte[] value, String valueText)
    {
    }

    public void onCharacteristicFound(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic)
    {
    }

    public void onCharacteristicValue(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String value)
    {
    }

    public void onCharacteristicWritten(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String value)
    {
    }

    public void onConnectionChanged(BluetoothGatt gatt, BluetoothDevice device)
    {
    }

    public void onDeviceFound(BluetoothDevice device, byte[] scanRecord)
    {
    }

    public void onDisconnected(BluetoothGatt gatt, BluetoothDevice device)
    {
    }

    public void onServicesDiscovered(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services)
    {
    }

    public void onStatusChanged(BluetoothGatt gatt, BluetoothDevice device, int status)
    {
    }
  }
}
