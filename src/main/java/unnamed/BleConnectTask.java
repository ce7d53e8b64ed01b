/*
 * Opens a GATT connection to one Bluetooth device on a background thread, and holds an RFCOMM
 * socket for that device that is closed when the task finishes or is cancelled. The constructor
 * builds the GATT callback around this task and creates the socket. doInBackground then calls
 * connectGatt, which connects, asks for a cache refresh and connects again. publishGatt lets code
 * holding the task pass a BluetoothGatt to onProgressUpdate on the UI thread.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Connects to the device's GATT server in the background; the RFCOMM socket
 * created for the device is closed when the task ends or is cancelled.
 *
 */
public class BleConnectTask extends AsyncTask<Void, BluetoothGatt, Boolean> {
    public Context context;
    private final BluetoothSocket socket;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final GattCallback gattCallback;

    public BleConnectTask(Context context, BluetoothDevice device) {
        gattCallback = new GattCallback(this);

        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
        this.device = device;

        // If socket creation throws, the field stays null. closeSocket checks for that, so the
        // task still runs without a socket.
        BluetoothSocket temp = null;
        try {
            temp = device.createRfcommSocketToServiceRecord(
                    BleConstants.RFCOMM_UUID);
        } catch (IOException e) {
        }
        socket = temp;
    }

    public void closeSocket() {

        // Close failures are swallowed, so finishing or cancelling the task never throws from
        // here.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    // Clears the cached GATT services through the hidden refresh() method.
    private boolean refreshGatt(BluetoothGatt gatt) {

        // getMethod throws when no public refresh() exists, and that exception or any thrown by
        // invoke ends in false. connectGatt ignores the result, so a failed refresh does not stop
        // the connection.
        try {
            Method refresh;
            refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
        }
        return false;
    }

    protected Boolean connectGatt(Void... params) {
        // With autoConnect false, this asks for a direct connection attempt, and the callback
        // passed here receives the connection events.
        BluetoothGatt gatt = device.connectGatt(this.context, false, gattCallback);
        refreshGatt(gatt);
        // Asks the same handle to connect again after the refresh request.
        gatt.connect();
        // The result is always true. Whether the connection succeeded is reported only through the
        // callback.
        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return connectGatt(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    /**
     * Runs on the UI thread after doInBackground and closes the socket on normal completion.
     */
    protected void handleResult(Boolean result) {
        super.onPostExecute(result);
        closeSocket();
    }

    @Override
    protected void onProgressUpdate(BluetoothGatt... values) {
        handleProgress(values);
    }

    protected void handleProgress(BluetoothGatt... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        handleCancel(aBoolean);
    }

    /**
     * Reached from onCancelled(Boolean), so the socket is also closed when the task is cancelled.
     */
    protected void handleCancel(Boolean aBoolean) {
        super.onCancelled(aBoolean);
        closeSocket();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        closeSocket();
    }

    /**
     * AsyncTask does not deliver published values to onProgressUpdate once the task has been
     * cancelled.
     */
    public void publishGatt(BluetoothGatt gatt) {
        publishProgress(gatt);
    }
}
