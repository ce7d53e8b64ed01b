/*
 * Runs the wallet screen: an intro page in a WebView when the device is online, a text notice when
 * it is not, and an unpair button. Before asking for confirmation, the button goes through a
 * Bluetooth check, a service check and a connection check. Once the user confirms, the screen
 * calls disconnect on the shared service and sets the static unpairing flag to mark that a
 * disconnect was requested. The activity is registered on the event bus only between onStart and
 * onStop, so the disconnection handler can finish the unpair only while the screen is started; it
 * clears the flag, dismisses the progress dialog and moves on to pairing.
 */
package com.lanvivel.trackmydevice.ui.activities;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;

import com.lanvivel.trackmydevice.model.BluetoothDisconnectionEvent;
import com.coveiot.android.titanwallet.R;

import unnamed.AnalyticsAction;
import unnamed.AppUtils;
import unnamed.BusProvider;
import unnamed.EventParamsBuilder;
import unnamed.ScreenName;
import unnamed.UiEvent;
import unnamed.ViewId;
import unnamed.WalletConnectionState;
import com.squareup.otto.Subscribe;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

/**
 * Shows an intro web page and an unpair button. Unpairing goes through the static
 * MainActivity.bleService. When a BluetoothDisconnectionEvent arrives during an unpair, this
 * screen clears notifications, opens WalletPairActivity and finishes.
 */
public class MyWalletActivity extends CloveBaseActivity {
    // Set while an unpair request is in progress
    public static boolean unpairing = false;
    /**
     * Holds the same object as this; the anonymous listeners use it as their Context.
     */
    private MyWalletActivity activity;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private WebView webView;
    /**
     * Shown when the user confirms the unpair; it is dismissed at once if there is no service, and
     * otherwise in onUnpairWallet.
     */
    private ProgressDialog progressDialog;
    private TextView noInternetText;

    @Override
    public String getScreenName() {
        return ScreenName.my_wallet_screen.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        activity = this;
        initViews();
        setupToolbar();
        // The WebView is configured and loaded only when the screen starts online; if it starts
        // offline, the WebView stays hidden and unloaded for the life of this screen, even if the
        // network comes back later.
        if (AppUtils.isNetworkAvailable(activity)) {
            setupWebView();
            noInternetText.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        } else {
            makeToast(activity, getString(R.string.checkyourinternet), Toast.LENGTH_SHORT).show();
            noInternetText.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means the bus delivers disconnection events
        // to this screen only while it is started; an event posted while it is stopped is not
        // handled here.
        BusProvider.getInstance().getBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().getBus().unregister(this);
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.webView);
        noInternetText = (TextView) findViewById(R.id.noInternetTextView);
        Button unpairWalletButton = (Button) findViewById(R.id.unpairWalletButton);
        unpairWalletButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(ScreenName.my_wallet_screen.toString())
                        .setUiElementName(ViewId.unpair_wallet_button.toString())
                        .setDescription(UiEvent.open_unpair_wallet_popup.toString()));

                // With Bluetooth off, the tap only asks the system to turn it on; the unpair does
                // not continue afterwards, so the user has to tap again.
                if (!AppUtils.isBluetoothEnabled(activity)) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 11 is matched in onActivityResult.
                    startActivityForResult(intent, 11);
                } else {
                    // When the service field is null, the user sees a generic error message
                    // instead.
                    if (MainActivity.bleService != null) {
                        unpairWallet();
                    } else {
                        makeToast(activity, activity.getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 11:
                // Only a refusal is reported; when the user turns Bluetooth on, nothing else
                // happens.
                if (resultCode != RESULT_OK) {
                    makeToast(activity, activity.getResources().getString(R.string.bluetooth_not_on), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void unpairWallet() {
        // A wallet in the DISCONNECTED state can't be unpaired from here, so the user is asked to
        // connect it first; any other state leads to the confirmation dialog.
        if (MainActivity.bleService.getConnectionState() == WalletConnectionState.ConnectionState.DISCONNECTED) {
            makeToast(activity, getResources().getString(R.string.make_sure_wallet_connected), Toast.LENGTH_SHORT).show();
        } else {
            showUnpairDialog();
        }
    }

    private void showUnpairDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.unpair_wallet));
        dialogBuilder.setMessage(getResources().getString(R.string.unpair_wallet_message));

        dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cleared in onUnpairWallet when the disconnection event arrives, or below when
                // there is no service to disconnect.
                unpairing = true;
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(ScreenName.unpair_wallet_popup.toString())
                        .setUiElementName(ViewId.ok_button.toString())
                        .setDescription(UiEvent.open_search_wallet_screen.toString()));
                // The progress dialog stays up until onUnpairWallet handles the disconnection
                // event; nothing in this class closes it on a timer.
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.please_wait_string));
                // The static service is read again at confirmation time rather than relying on the
                // check made at the button tap.
                if (MainActivity.bleService != null) {
                    MainActivity.bleService.disconnect();
                } else {
                    unpairing = false;
                    progressDialog.dismiss();
                    makeToast(activity, activity.getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(ScreenName.unpair_wallet_popup.toString())
                        .setUiElementName(ViewId.cancel_button.toString())
                        .setDescription(UiEvent.cancel_unpair_popup.toString()));
                dialog.dismiss();
            }
        });

        // Shows the dialog; the open event below is logged right after, whatever the user then
        // picks.
        dialogBuilder.show();

        AppUtils.logEvent(AnalyticsAction.kh_open.toString(), EventParamsBuilder.create()
                .setScreenName(ScreenName.unpair_wallet_popup.toString())
                .setParentScreenName(ScreenName.my_wallet_screen.toString()));
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.my_wallet_toolbar);
        TextView toolbarTitleTextView = (TextView) toolbar.findViewById(R.id.title_toolbar);
        toolbarTitleTextView.setTextColor(ContextCompat.getColor(this, R.color.wallet_black));
        toolbarTitleTextView.setText(getResources().getString(R.string.my_wallet));
        toolbarTitleTextView.setVisibility(View.VISIBLE);

        ImageView imageView = (ImageView) findViewById(R.id.poweredByImageView);
        // Hides the powered-by image that the layout includes.
        imageView.setVisibility(View.GONE);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        enableHomeButton();
        // Unlike the dialog buttons, the back arrow on this screen logs no analytics event.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    public void enableHomeButton() {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // One dialog serves every page load; the callbacks show it only when hidden and dismiss it
        // only when showing.
        final ProgressDialog loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage("Please wait...");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView instead of leaving the app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // No dialog is shown once the activity is finishing.
                if (activity != null && !activity.isFinishing() && !loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadingDialog.isShowing() && activity != null && !activity.isFinishing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (loadingDialog.isShowing() && !activity.isFinishing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (loadingDialog.isShowing() && !activity.isFinishing()) {
                    loadingDialog.dismiss();
                }
            }
        });

        webView.loadUrl("https://docs.wearables.example/smart-wallet/intro-v1.html");
    }

    /**
     * Runs for a BluetoothDisconnectionEvent received while this screen gets events, once an unpair
     * was requested.
     */
    @Subscribe
    public void onUnpairWallet(BluetoothDisconnectionEvent bluetoothDisconnectionEvent) {
        // Disconnection events that arrive while no unpair is pending are ignored.
        if (!unpairing) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // cancelAll removes every notification this app has posted.
            notificationManager.cancelAll();
        }
        // Cleared before navigating away so that a later disconnection event does not repeat this
        // flow.
        unpairing = false;
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
        Intent intent = new Intent(activity, com.lanvivel.trackmydevice.ui.activities.WalletPairActivity.class);
        // Tells WalletPairActivity, through the unpair_wallet extra set to true, that it was
        // opened after an unpair.
        intent.putExtra("unpair_wallet", true);
        startActivity(intent);
        // Broadcasts the FINISH_ACTIVITY action to any receivers registered for it, then closes
        // this screen too.
        sendBroadcast(new Intent("FINISH_ACTIVITY"));
        finish();
    }
}
