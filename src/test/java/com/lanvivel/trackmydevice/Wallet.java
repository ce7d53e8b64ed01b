package com.lanvivel.trackmydevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import backend.BackendServer;
import lanvivel.commons.model.server.UserDataModel;
import unnamed.AppPreferenceKey;
import unnamed.AppPreferences;
import unnamed.Prefs;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the smart wallet through Robolectric's Bluetooth shadows: it advertises as
 * "CLOVE_1_TWS", serves the wallet's GATT service (0x56EF: notify 0x34E2 with its CCCD, write
 * 0x34E1), and the test makes it connect, move away, and answer commands. Also signs a user up
 * with the stand-in server, as the sign-up steps leave the phone.
 */
public class Wallet {
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    public static final String NUMBER = "+919876543210";
    private static final UUID SERVICE = UUID.fromString("000056ef-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("000034e2-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("000034e1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private BluetoothGattCharacteristic notify;

    private Wallet(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("CLOVE_1_TWS");
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).setGattCallback(new StackCallback(shadowOf(gatt).getGattCallback()));
            shadowOf(gatt).addDiscoverableService(service());
        });
    }

    /**
     * As the Bluetooth stack does, link changes reach the app after the call that caused them has
     * returned (Robolectric's gatt would call back from inside disconnect()).
     */
    private static class StackCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        StackCallback(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    /** Bluetooth on, and a wallet in reach that advertises itself (seen by the next LE scan). */
    public static Wallet nearby(String address) {
        bluetooth(true);
        Wallet wallet = new Wallet(address);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(wallet.device, null, -60, 0));
        return wallet;
    }

    public static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    private BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** The app's latest GATT client of this wallet. */
    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The wallet takes the app's latest connection attempt. */
    public void connect() {
        shadowOf(gatt()).notifyConnection(device.getAddress());
    }

    /** The link drops as the wallet goes out of reach (status 8, connection timeout). */
    public void moveAway() {
        BluetoothGatt gatt = gatt();
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** The command the app wrote last, as text. */
    public String lastCommand() {
        byte[] bytes = shadowOf(gatt()).getLatestWrittenBytes();
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** The wallet notifies this text on 0x34E2. */
    public void reply(String text) {
        notify.setValue(text.getBytes(StandardCharsets.UTF_8));
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), notify);
    }

    /**
     * A user the server knows, signed up on this phone: its data, the SMS code's auth token and
     * the sign-up flags are saved as the sign-up steps save them.
     */
    public static UserDataModel signedUpUser(BackendServer server) throws IOException {
        JsonObject user = new JsonObject();
        user.addProperty("mobileNumber", NUMBER);
        user.addProperty("name", "Asha");
        user.addProperty("gender", "Female");
        user.addProperty("birthDate", "1990-03-05");
        user.addProperty("emailId", "asha@example.com");
        UserDataModel userData = new Gson().fromJson(server.addUser(user), UserDataModel.class);
        new URL(server.baseUrl() + "phoneNoVerification/" + NUMBER).openStream().close();
        String code = NUMBER + ":" + server.lastOtp(NUMBER);
        AppPreferences.saveAuthToken(AppHost.app(), Base64.encodeToString(code.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        AppPreferences.saveUserData(AppHost.app(), userData);
        Prefs.putValue(AppHost.app(), AppPreferenceKey.IS_APP_ONBOARDING_DONE, true);
        Prefs.putValue(AppHost.app(), AppPreferenceKey.IS_SIGNUP_DONE, true);
        return userData;
    }

    /**
     * The app starts on a paired phone: the splash opens the dashboard, and the system runs the
     * tracking service it starts.
     */
    public static android.app.Activity openDashboard() throws Exception {
        AppHost.launch();
        AppHost.wait(3);
        AppHost.createService(com.lanvivel.trackmydevice.ble.TMDBluetoothHandlerService.class);
        android.app.Activity main = AppHost.startNext().get();
        AppHost.runStartedServices();
        return main;
    }

    /** As signedUpUser, with this wallet paired. */
    public UserDataModel pairedUser(BackendServer server) throws IOException {
        UserDataModel userData = signedUpUser(server);
        userData.setCloveDeviceBleId(device.getAddress());
        AppPreferences.saveUserData(AppHost.app(), userData);
        AppPreferences.setBtPairingDone(AppHost.app(), true);
        return userData;
    }
}
