/*
 * Runs the wallet search screen: after an intro scale-up animation it sets up a WalletScanner and
 * lists scanned devices that pass BleUtils.isCloveDevice. Each scan has a 15 s timeout that either
 * retries 5 s later while canRetryScan allows it, or shows a not-found state. When the user picks
 * a device it connects, and the GATT callbacks come back here: services are set up for
 * notifications and a command is written, firmware data is saved, and after a loaded animation the
 * device address is saved and the host pairs or finishes. onPause cancels pending handler work and
 * closes the scanner.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.skyfishjy.library.RippleBackground;
import lanvivel.commons.model.server.UserDataModel;

import com.lanvivel.trackmydevice.ui.activities.WalletPairActivity;
import com.coveiot.android.titanwallet.R;

import java.util.List;
import java.util.UUID;

public class ScanFragment extends BaseToastFragment implements GattEventListener, DeviceListAdapter.OnDeviceSelectedListener {

    /**
     * Static, so every instance shares it. onCreate overwrites it with the simple class name.
     */
    private static String className = "";
    private RecyclerView walletListRecyclerView;
    private LinearLayout walletListLayout;
    private ImageView refreshIcon, scaleUpImageView, connectedScaleUpImageView, logoImageView;
    private RippleBackground rippleBackground;
    private TextView searchingTextView, headerTextView, retryTextView;
    private RelativeLayout rootLayout;
    private WalletScanner scanner;
    private DeviceListAdapter walletAdapter;
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that builds the fragment. It carries the scan timeout, the retry restart and the navigation
     * step after the loaded animation. connectWallet and stopScanning clear everything queued on
     * it.
     */
    private Handler timeoutHandler = new Handler();
    private Handler retryHandler = new Handler();
    /**
     * Carries the 2 s delayed scanner.connect from connectWallet. stopScanning clears it, so
     * pausing within those 2 s means no connection is attempted.
     */
    private Handler connectHandler = new Handler();
    /**
     * Only initAdapter sets this to true. The scan timeout and onResume set it to false.
     * showConnectionError reads it through isScanning to decide whether a scan still needs
     * stopping.
     */
    private boolean scanning;
    private WalletPairActivity activity;
    private ActionListener listener;
    /**
     * onConnectionChanged sets it whenever it gets a non-null device, and onDisconnected clears
     * it. The delayed step in showWalletLoaded uses it to choose between saving and pairing or
     * showing an error.
     */
    private BluetoothDevice foundDevice;
    /**
     * Filled during service discovery. sendInitCommand writes through writeCharacteristic.
     */
    private BluetoothGattCharacteristic notifyCharacteristic,writeCharacteristic;

    public static ScanFragment newInstance() {
        return new ScanFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.logEvent(AnalyticsAction.kh_open.toString(), EventParamsBuilder.create().setScreenName(getScreenName()));
    }

    public String getScreenName() {
        return ScreenName.search_your_wallet_screen.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity comes from onAttach, which runs before onCreate. Passing this fragment as the
        // listener routes every scan and GATT callback of the scanner to the methods below.
        scanner = new WalletScanner(activity, this);
        className = getClass().getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        return layoutInflater.inflate(R.layout.fragment_searching_wallet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View mainView) {
        headerTextView = (TextView) mainView.findViewById(R.id.topHeaderTextView);
        walletListLayout = (LinearLayout) mainView.findViewById(R.id.walletListLayout);
        refreshIcon = (ImageView) mainView.findViewById(R.id.refreshIcon);
        // Refresh empties the list and starts a fresh scan with its own 15 s timeout. The icon
        // stays hidden until that timeout shows it again.
        refreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create().setScreenName(ScreenName.pair_your_wallet_screen.
                        toString()).setUiElementName(ViewId.refresh_button.toString()).setDescription(UiEvent.refresh.toString()));
                walletAdapter.clearDevices();
                startScanning();
                rippleBackground.startRippleAnimation();
                searchingTextView.setText(getResources().getString(R.string.searching_wallet));
                refreshIcon.setVisibility(View.GONE);
            }
        });
        walletListRecyclerView = (RecyclerView) mainView.findViewById(R.id.walletListRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        walletListRecyclerView.setLayoutManager(linearLayoutManager);

        retryTextView = (TextView) mainView.findViewById(R.id.retryTextView);
        // Retry fades the link with opacity arguments 1.0 then 0.0, the reverse of the 0.0 to 1.0
        // call that reveals it in the not-found state. It then scans again with a new timeout.
        retryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create().setScreenName(ScreenName.search_your_wallet_screen.toString()).
                        setUiElementName(ViewId.retry.toString()).setDescription(UiEvent.search_wallet.toString()));
                AppUtils.fadeIn(retryTextView, 1.0f, 0.0f, 500);
                startScanning();
                rippleBackground.startRippleAnimation();
                searchingTextView.setText(getResources().getString(R.string.searching_wallet));
            }
        });

        rootLayout = (RelativeLayout) mainView.findViewById(R.id.walletSearchRootLayout);


        rippleBackground = (RippleBackground) mainView.findViewById(R.id.rippleLayout);
        searchingTextView = (TextView) mainView.findViewById(R.id.searchingTextView);
        scaleUpImageView = (ImageView) mainView.findViewById(R.id.scaleUpImageView);
        connectedScaleUpImageView = (ImageView) mainView.findViewById(R.id.walletConnectedScaleUpImageView);
        logoImageView = (ImageView) mainView.findViewById(R.id.logoImageView);
        // No scan starts until this intro animation ends: onAnimationEnd calls initAdapter. Before
        // that, walletAdapter is null and the scanner has not been initialized. The listener is
        // attached after startAnimation, but before the animation can end.
        Animation scaleUpAnimation = AnimationUtils.loadAnimation(activity, R.anim.scale_up_wallet);
        scaleUpImageView.startAnimation(scaleUpAnimation);
        rippleBackground.startRippleAnimation();

        scaleUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                headerTextView.setTextColor(ContextCompat.getColor(activity, R.color.wallet_white_faded));
                AppUtils.fadeIn(searchingTextView, 0.0f, 1.0f, 500);
                rootLayout.setBackgroundResource(lanvivel.commons.R.drawable.shape_wallet_gradient_1);
                initAdapter();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void initAdapter() {

        // The scanner is initialized before the adapter and the first scan, so startScanning below
        // has a ready scanner.
        scanner.initialize();


        walletAdapter = new DeviceListAdapter(activity, this);
        walletListRecyclerView.setAdapter(walletAdapter);
        scanning = true;

        startScanning();

    }

    private void startScanning() {

        // The timeout is scheduled before the scan starts, so every run has its own 15 s deadline,
        // whether it comes from the first start, refresh or retry.
        scheduleTimeout();

        // Lollipop (API 21) and later use lollipopScanner, and older releases use legacyScanner.
        // Every start and stop in this class repeats the same check, so the pair always matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanner.lollipopScanner.startScan();
        } else {
            scanner.legacyScanner.startScan();
        }
    }

    // After 15 seconds the scan stops; with no wallet found it either retries or shows the not-found state
    private void scheduleTimeout() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The refresh icon is shown as soon as the timeout fires, before the scanner
                // check, so it appears even when nothing else runs.
                refreshIcon.setVisibility(View.VISIBLE);
                if (scanner == null)
                    return;
                scanning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scanner.lollipopScanner.stopScan();
                } else {
                    scanner.legacyScanner.stopScan();
                }
                searchingTextView.setText("");
                try {
                    // With at least one device listed, the list just stays on screen. With none,
                    // the flow is on a timeline: the scan stops at 15 s, the retry starts a new
                    // scan at 20 s, and that scan times out at 35 s. This repeats until
                    // canRetryScan returns false, which leads to the not-found branch.
                    if (walletAdapter.getDeviceCount() <= 0) {
                        if (scanner.canRetryScan()) {
                            // The retry is recorded through the scanner before the restart is
                            // posted.
                            scanner.registerRetry();

                            // The retry sets a new 15 s timeout before it scans again. The
                            // timeout and the retry both use timeoutHandler, so stopScanning and
                            // connectWallet cancel a pending retry.
                            timeoutHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scheduleTimeout();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        scanner.lollipopScanner.startScan();
                                    } else {
                                        scanner.legacyScanner.startScan();
                                    }
                                }
                            }, 5000);


                        } else {
                            // Not-found state: the list is hidden, the status shows the not-found
                            // message, and the retry link fades in with the try-again text.
                            walletListLayout.setVisibility(View.GONE);
                            searchingTextView.setText(getResources().getString(R.string.wallet_not_found));
                            AppUtils.fadeIn(retryTextView, 0.0f, 1.0f, 500);
                            retryTextView.setText(getResources().getString(R.string.try_again));

                        }
                    }
                } catch (Exception e) {
                    // Any exception in the timeout is printed and swallowed, for example when the
                    // adapter is null. The refresh icon is already visible by then.
                    e.printStackTrace();
                }

            }
        };
        timeoutHandler.postDelayed(task, 15000);
    }


    @Override
    public void onResume() {
        super.onResume();
        // stopScanning does not reset the scanning flag. So after a pause during a scan, resuming
        // stops the scanner and empties the list without starting a new scan. Before the intro
        // animation ends, walletAdapter is null and this block is skipped.
        if (scanner != null && walletAdapter != null) {
            if (scanning) {
                scanning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scanner.lollipopScanner.stopScan();
                } else {
                    scanner.legacyScanner.stopScan();
                }
                walletAdapter.clearDevices();
            }
        }
        if (rippleBackground != null)
            rippleBackground.stopRippleAnimation();
    }


    @Override
    public void onPause() {
        super.onPause();
        stopScanning();
    }

    private void stopScanning() {
        // Clears all three handlers first, so no queued timeout, retry, connect or navigation step
        // can run after the scanner is closed.
        timeoutHandler.removeCallbacksAndMessages(null);
        retryHandler.removeCallbacksAndMessages(null);
        connectHandler.removeCallbacksAndMessages(null);
        scanner.close();
    }

    /**
     * Scan results are moved to the UI thread with runOnUiThread before they touch views. Results
     * that arrive while activity is null are dropped. The list becomes visible on the first device
     * that passes isCloveDevice.
     */
    private void addDeviceResult(final BluetoothDevice device, final byte[] scanRecord) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (BleUtils.isCloveDevice(device)) {
                        walletListLayout.setVisibility(View.VISIBLE);
                        walletAdapter.addDevice(device, scanRecord);
                        walletAdapter.notifyDataSetChanged();
                    }

                }
            });

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // As in the cast above, a host that is not a WalletPairActivity fails with a
        // ClassCastException before the ActionListener check runs.
        activity = (WalletPairActivity) context;
        if (context instanceof ActionListener) {
            listener = (ActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListenerForPairing");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDeviceFound(final BluetoothDevice device, final byte[] scanRecord) {
        addDeviceResult(device, scanRecord);
    }

    @Override
    public void onConnectionChanged(BluetoothGatt gatt, BluetoothDevice device) {
        // A null device leaves foundDevice unchanged. The 5 s delay uses a new Handler created on
        // the UI thread rather than one of the fields, so stopScanning cannot cancel it, and
        // showWalletLoaded still runs after a pause.
        if(device != null){
            foundDevice = device;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (walletAdapter.progressDialog.isShowing() && !activity.isFinishing())
                    walletAdapter.progressDialog.dismiss();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showWalletLoaded();
                    }
                }, 5000);
            }
        });
    }

    @Override
    public void onDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
        // foundDevice is cleared only when the callback has a device. The walletAdapter check
        // covers a disconnect that arrives before the intro animation has created the adapter.
        if(device != null){
            foundDevice = null;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(walletAdapter == null)
                    return;
                if (walletAdapter.progressDialog.isShowing() && !activity.isFinishing())
                    walletAdapter.progressDialog.dismiss();

                showConnectionError();
            }
        });
    }

    /**
     * notifyCharacteristic persists across loop iterations, so the loop ends once the descriptor
     * write and sendInitCommand are under way.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> gattServices) {
        try {
            for (BluetoothGattService service : gattServices) {
                String serviceUuid = service.getUuid().toString();

                // The UUIDs are compared as strings. UUID.toString gives lowercase hex, so the
                // literals must stay lowercase to match.
                if (serviceUuid.equals("000056ef-0000-1000-8000-00805f9b34fb")) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().toString().equals("000034e2-0000-1000-8000-00805f9b34fb")) {
                            notifyCharacteristic = characteristic;
                        } else if (characteristic.getUuid().toString().equals("000034e1-0000-1000-8000-00805f9b34fb")) {
                            writeCharacteristic = characteristic;
                        }
                    }
                }

                // The check runs after every service. Once a notify characteristic is known, the
                // notification setup runs and the break ends the loop.
                if (notifyCharacteristic != null) {
                    // Enable notifications through the client characteristic configuration descriptor
                    gatt.setCharacteristicNotification(notifyCharacteristic, true);
                    // getDescriptor returns null when the characteristic has no such descriptor.
                    // The exception that follows is caught below, so neither the write nor
                    // sendInitCommand happens.
                    BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);

                    // sendInitCommand runs on the main looper 1 s later, spacing the command write
                    // after the descriptor write started just above.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendInitCommand();
                        }
                    }, 1000);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCharacteristicFound(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic) {

    }

    public void sendInitCommand() {
        // The fixed command string is sent as bytes in the platform default charset, through the
        // scanner's write on the characteristic found during discovery.
        scanner.write(writeCharacteristic,"ATDIS4".getBytes());
    }

    @Override
    public void onCharacteristicData(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String uuid, int status, byte[] rawValue, final String message) {
        if (!AppUtils.isNullOrEmpty(message)) {

            try {
                // Only the text after the first "=" is checked. For example, "X=v1.2" saves "1.2".
                // A message with no "=", or with nothing after it, gives an array of length 1
                // because split drops trailing empty strings. Reading messages[1] then throws, and
                // the catch below swallows it.
                String messages[] = message.split("=");
                if (messages[1].startsWith("v") || messages[1].startsWith("V")) {
                    String finalValue = messages[1].substring(1);
                    // Save the firmware version on sharedpref
                    AppPreferences.saveWalletFirmwareVersion(getContext(), finalValue);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCharacteristicValue(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String uuid) {

    }

    @Override
    public void onStatusChanged(BluetoothGatt gatt, BluetoothDevice device, int state) {

    }

    @Override
    public void onCharacteristicWritten(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String uuid) {

    }

    private void showWalletLoaded(){

        // Runs 5 s after a connection. The connected image scales up, and when that ends the logo
        // and status fade in, the background turns white and the header fades out. The final step
        // follows 2 s later on timeoutHandler, so a pause in that window cancels it.
        Animation scaleUpAnimation = AnimationUtils.loadAnimation(activity, R.anim.scale_up_wallet);
        connectedScaleUpImageView.startAnimation(scaleUpAnimation);

        scaleUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    AppUtils.fadeIn(logoImageView, 0.0f, 1.0f, 1500);
                    AppUtils.fadeIn(searchingTextView, 0.0f, 1.0f, 1500);
                    searchingTextView.setText(getResources().getString(R.string.wallet_loaded));
                    searchingTextView.setTextSize(18);
                    searchingTextView.setTypeface(Typeface.DEFAULT_BOLD);
                    rootLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
                    AppUtils.fadeIn(headerTextView, 1.0f, 0.0f, 500);
                    retryTextView.setVisibility(View.INVISIBLE);

                    timeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // With a connected device, its address is stored in the saved user
                                // data when user data exists. Then a host opened with isPairExtra
                                // or isUnpairWallet marks Bluetooth pairing done, opens the
                                // physical wallet screen and finishes, while any other host
                                // receives the device through pairDevice. Without a device, an
                                // error toast is shown and the host goes back.
                                if(foundDevice !=null){
                                    UserDataModel userDataModel = AppPreferences.getUserData(activity);
                                    if(userDataModel !=null) {
                                        userDataModel.setCloveDeviceBleId(foundDevice.getAddress());
                                        AppPreferences.saveUserData(activity, userDataModel);
                                        AppPreferences.saveUserSocialProfilePicUrl(activity, userDataModel.getDpUrl());
                                    }
                                        if (activity.isPairExtra || activity.isUnpairWallet) {

                                            AppPreferences.setBtPairingDone(activity, true);
                                            IntentLauncher.startPhysicalWalletScreen(activity);
                                            activity.finish();
                                        } else {
                                            activity.pairDevice(foundDevice);
                                        }
                                }else{
                                    makeToast(getResources().getString(R.string.error_msg) , Toast.LENGTH_SHORT).show();
                                    activity.onBackPressed();
                                }

                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    } , 2000);

                }catch(Exception e){
                    // A failure while setting up the loaded state ends the host with
                    // RESULT_CANCELED, so the caller sees the pairing as cancelled.
                    e.printStackTrace();
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void showConnectionError(){
        try {
            // The scan is stopped only while the scanning flag is still true. The list is then
            // hidden, an error toast shown, and the host switches to its welcome fragment.
            if (isScanning()) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scanner.lollipopScanner.stopScan();
                } else {
                    scanner.legacyScanner.stopScan();
                }
            }

            walletListLayout.setVisibility(View.GONE);
            makeToast(getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
            activity.showWelcomeFragment();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    @Override
    public void onDeviceSelected(String address) {
        // Called by the adapter when the user picks a device. Scanning stops before the pairing
        // header is shown and the connection is scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanner.lollipopScanner.stopScan();
        } else {
            scanner.legacyScanner.stopScan();
        }

        headerTextView.setText(getResources().getString(R.string.wallet_pairing_1));
        connectWallet(address);
    }

    private void connectWallet(String address) {
        // Clearing timeoutHandler removes the pending 15 s timeout or retry, so neither can stop
        // scanning or show the not-found state while the connection is made. scanner.connect runs
        // 2 s later on connectHandler, which stopScanning can still cancel.
        timeoutHandler.removeCallbacksAndMessages(null);
        walletListLayout.setVisibility(View.GONE);
        searchingTextView.setText(getResources().getString(R.string.wallet_connecting));
        connectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.connect(address);
            }
        }, 2000);
    }
}
