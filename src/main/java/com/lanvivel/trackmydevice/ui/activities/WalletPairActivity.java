/*
 * Hosts the wallet pairing flow in a single fragment container. It starts on PairWalletFragment
 * and switches to ScanFragment when onAction fires; pairDevice then sends the chosen Bluetooth
 * device's details to the server. On success, the device address is returned as a RESULT_OK extra
 * and the activity finishes. On a failure callback or an exception, an error toast is shown and
 * the welcome fragment returns. Back from the scanner goes to the welcome fragment; from anywhere
 * else it finishes the activity.
 */
package com.lanvivel.trackmydevice.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.social.server.BleAddressUpdatePayload;
import lanvivel.commons.social.server.BleAddressUpdateService;
import lanvivel.commons.social.server.IBleAddressUpdateCallback;

import com.coveiot.android.titanwallet.R;

import unnamed.AppPreferences;
import android.support.v4.app.FragmentManager;
import com.google.gson.Gson;
import unnamed.PairWalletFragment;
import unnamed.ScanFragment;
import unnamed.ActionListener;
import unnamed.ScreenName;

public class WalletPairActivity extends CloveBaseActivity implements ActionListener
{
    // Launch options read from the intent
    public boolean isPairExtra;
    public boolean isUnpairWallet;


    // Fragments
    private ScanFragment scanFragment;

    /**
     * Holds this activity so the anonymous server callbacks can build the dialog and toasts and
     * check isFinishing.
     */
    private WalletPairActivity activity;

    @Override
    public String getScreenName()
    {
        return ScreenName.pair_your_wallet_screen.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_pair);
        activity = this;
        Intent intent = getIntent();
        // Both launch flags default to false when the intent lacks the extra.
        isPairExtra = intent.getBooleanExtra("wallet_pair_extra", false);
        isUnpairWallet = intent.getBooleanExtra("unpair_wallet", false);
        initFragments();
    }

    private void initFragments()
    {
        showWelcomeFragment();
    }

    @Override
    public void onAction()
    {
        showScanFragment();
    }

    public void showWelcomeFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        PairWalletFragment pairWalletFragment = PairWalletFragment.newInstance();
        // The replace is not added to the back stack, so the system back button never pops it and
        // onBackPressed handles navigation itself.
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, pairWalletFragment).commit();
    }

    private void showScanFragment()
    {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Kept in a field so onBackPressed can confirm a scanner was created before swapping back.
        scanFragment = ScanFragment.newInstance();
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, scanFragment).commit();
    }

    public void pairDevice(final BluetoothDevice device) {
        // Created before the try block so the catch block can dismiss it.
        final ProgressDialog dialog = new ProgressDialog(activity);
        try {
            dialog.setMessage(getString(R.string.please_wait_string));
            dialog.show();

            // The address, name and stored firmware version come from the device and preferences.
            // Device type, model and serial number are fixed strings, and the hardware and
            // software versions are sent empty.
            BleAddressUpdatePayload bleAddressUpdatePayload = new BleAddressUpdatePayload();
            bleAddressUpdatePayload.setBleAddress(device.getAddress());
            bleAddressUpdatePayload.setDeviceType("1");
            bleAddressUpdatePayload.setDeviceName(device.getName());
            bleAddressUpdatePayload.setFirmwareVersion(AppPreferences.getWalletFirmwareVersion(activity));
            bleAddressUpdatePayload.setHardwareVersion("");
            bleAddressUpdatePayload.setSoftwareVersion("");
            bleAddressUpdatePayload.setModelNumber("TWSD01A");
            bleAddressUpdatePayload.setSerialNumber("KH000001");


            BleAddressUpdateService bleAddressUpdateService = new BleAddressUpdateService(this,
                    new Gson().toJson(bleAddressUpdatePayload), new IBleAddressUpdateCallback() {
                @Override
                public void onSuccess() {
                    // The dialog is dismissed only while it is showing and the activity is not
                    // finishing, so no dismiss is attempted on a closing window.
                    if (dialog.isShowing() && !activity.isFinishing()) {
                        dialog.dismiss();
                    }
                    Intent intent = new Intent();
                    // The caller reads the paired address from the result under the
                    // "ble-device-address" key.
                    intent.putExtra("ble-device-address", device.getAddress());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onFailure() {
                    if (dialog.isShowing() && !activity.isFinishing()) {
                        dialog.dismiss();
                    }
                    makeToast(activity, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                    // The welcome fragment is shown again so the user can start another scan.
                    showWelcomeFragment();
                }
            });
            bleAddressUpdateService.send();

        } catch (Exception e) {
            // Covers exceptions thrown while building or sending the request, and gives the same
            // toast and welcome-screen reset as the failure callback.
            e.printStackTrace();
            dialog.dismiss();
            makeToast(activity, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
            showWelcomeFragment();
        }
    }

    @Override
    public void onBackPressed()
    {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Checks which fragment currently fills the container, because no back stack records the
        // switch.
        if (fragmentManager.findFragmentById(R.id.fragmentContainer) instanceof ScanFragment)
        {
            if (scanFragment != null)
            {
                PairWalletFragment pairWalletFragment = PairWalletFragment.newInstance();
                fragmentManager.beginTransaction().replace(R.id.fragmentContainer, pairWalletFragment).commit();
            }
        } else {
            // Finishes directly rather than going through the default back handling.
            super.finish();
        }
    }
}
