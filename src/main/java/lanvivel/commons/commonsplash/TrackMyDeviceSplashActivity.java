/*
 * Shows a splash screen that fades in the logos and, three seconds later, makes sure GPS is on and
 * fine location permission is granted before moving the user through the setup steps.
 * checkLocationPermission is the gate: it shows the GPS dialog, a rationale or settings dialog, or
 * the system permission request, and calls proceed once it passes. routeToNextStep then reads the
 * stored flags and the verificationCode and isExistingUser fields to launch onboarding, phone
 * validation, profile details, social sign-in, wallet pairing or the wallet screen. Each launched
 * step returns to onActivityResult under request codes 1 to 5, where success stores a flag and
 * reruns the gate, so the chain moves one step per return. openedSettings and gpsResolved carry
 * state across the trips to system settings, read back in onResume and onActivityResult.
 */
package lanvivel.commons.commonsplash;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;
import lanvivel.commons.social.server.SignUpType;

import unnamed.AnalyticsAction;
import android.support.v7.app.AlertDialog;
import unnamed.AppPreferenceKey;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.EventParamsBuilder;
import unnamed.IntentLauncher;
import unnamed.PermissionDialogFragment;
import android.support.v4.app.ActivityCompat;
import unnamed.Prefs;
import unnamed.ScreenName;
import unnamed.UiEvent;

/**
 * PermissionDialogFragment confirmation goes straight to routeToNextStep through
 * onDialogConfirmed.
 */
public class TrackMyDeviceSplashActivity extends CloveBaseActivity implements PermissionDialogFragment.PermissionDialogListener {
    /**
     * Set to this in onCreate and used as the Context for Prefs and AppPreferences calls.
     */
    private AppCompatActivity activity;
    /**
     * Filled from the phone validation result (request code 1); while it is null or empty,
     * routeToNextStep sends a user who has finished onboarding to phone validation.
     */
    private String verificationCode;
    /**
     * Read from the phone validation result; decides between wallet pairing and social sign-in
     * when social sign-up is not yet done.
     */
    private boolean isExistingUser;
    /**
     * Starts empty; a successful pairing result that carries data replaces it with its extra,
     * which is null if the extra is absent, and it is passed on to profile details.
     */
    private String bleDeviceAddress = "";

    /**
     * Read only on the pre-M path, where true lets the gate proceed even with GPS off; set when
     * the GPS dialog is cancelled or on return from location settings.
     */
    public boolean gpsResolved;
    /**
     * Tells the return from location settings apart from the step codes 1 to 5 and the settings
     * code 22 in onActivityResult.
     */
    private final int gpsRequestCode = 11091;
    private LocationManager locationManager;
    /**
     * Raised just before the app details settings screen opens so onResume knows to continue once
     * the user has granted the permission there.
     */
    private boolean openedSettings;
    /**
     * Owns the delayed permission check so onDestroy can drop it.
     */
    private final Handler handler = new Handler();

    /**
     * Holds a single entry; permissions[0] also serves as the key in permissionPrefs.
     */
    String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Remembers whether the permission was requested before, because
     * shouldShowRequestPermissionRationale returns false both before the first request and after a
     * permanent denial.
     */
    private SharedPreferences permissionPrefs;

    @Override
    public String getScreenName() {
        return ScreenName.main_splash.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_my_device_splash);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // FLAG_LAYOUT_NO_LIMITS lets the splash layout extend past the screen edges, under the
            // system bars.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        activity = this;
        permissionPrefs = getSharedPreferences("permissionStatus", MODE_PRIVATE);

        animateLogos();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        checkPlayServices();

        // The 3000 ms delay equals the fade duration in animateLogos, so the permission flow
        // starts once the logos are fully shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkLocationPermission();
            }
        }, 3000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acts only after a trip to app settings; if the permission is still missing nothing
        // happens and the splash stays. The flag is cleared first so a later resume does not route
        // a second time.
        if (openedSettings && ActivityCompat.checkSelfPermission(TrackMyDeviceSplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            openedSettings = false;
            proceed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending delayed check so it cannot run and show dialogs after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }

    private void animateLogos() {
        final RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        ImageView logo = (ImageView) findViewById(R.id.logo);
        ImageView poweredByImageView = (ImageView) findViewById(R.id.poweredByImageView);
        ImageView logoWallet = (ImageView) findViewById(R.id.logo_wallet);
        ImageView splashTitanText = (ImageView) findViewById(R.id.splashTitanText);
        ImageView splashTitanStars = (ImageView) findViewById(R.id.splashTitanStars);

        // Each of the three images goes from alpha 0 to 1 over 3000 ms.
        AppUtils.fadeIn(logo, 0f, 1f, 3000L);
        AppUtils.fadeIn(logoWallet, 0f, 1f, 3000L);
        AppUtils.fadeIn(poweredByImageView, 0f, 1f, 3000L);
    }

    private void checkPlayServices() {
        if (!AppUtils.checkPlayServices(activity))
            return;
    }

    /**
     * Re-entered from onCreate, dialogs and every step result. On M and later it checks GPS and
     * then the runtime permission; before M there is no runtime permission, so only GPS is checked
     * and gpsResolved can bypass it.
     */
    private void checkLocationPermission() {
        // Check location permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Build.VERSION_CODES.M
            // This path reads the live provider state and never gpsResolved, so GPS has to be
            // turned on to get past it.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showEnableGpsDialog(true);
            } else {
                if (ActivityCompat.checkSelfPermission(TrackMyDeviceSplashActivity.this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    // True after an earlier denial without "don't ask again": explain, then ask
                    // again under request code 11.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(TrackMyDeviceSplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getResources().getString(R.string.need_permissions_text));
                        builder.setMessage(getResources().getString(R.string.need_permissions_message));
                        builder.setPositiveButton(getResources().getString(R.string.grant), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                ActivityCompat.requestPermissions(TrackMyDeviceSplashActivity.this, permissions, 11);
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.cancel_caps_off), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                            }
                        });
                        if(!isFinishing())
                            builder.show();
                    } else if (permissionPrefs.getBoolean(permissions[0], false)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getResources().getString(R.string.need_permissions_text));
                        builder.setMessage(getResources().getString(R.string.need_permissions_message));
                        builder.setPositiveButton(getResources().getString(R.string.grant), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // to open settings
                                openedSettings = true;
                                // Go to the app settings
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                // Code 22 is ignored in onActivityResult; the flow continues from
                                // onResume.
                                startActivityForResult(intent, 22);
                                CloveBaseActivity.makeToast(getBaseContext(), getResources().getString(R.string.permission_loc_hint), Toast.LENGTH_LONG).show();
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.cancel_caps_off), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                            }
                        });
                        if(!isFinishing())
                            builder.show();
                    } else
                        ActivityCompat.requestPermissions(this, permissions, 11);

                    // Written after each of the three branches, including the first request, so
                    // the next call can tell a permanent denial from a first request.
                    SharedPreferences.Editor editor = permissionPrefs.edit();
                    editor.putBoolean(permissions[0], true);
                    editor.apply();
                } else {
                    proceed();
                }
            }
        } else {
            // Example: pre-M with GPS off, the user backs out of the dialog, onCancel sets
            // gpsResolved and re-enters here, and the flow proceeds without GPS.
            if (!gpsResolved) {
                LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    showEnableGpsDialog(false);
                else proceed();

            } else
                proceed();
        }
    }

    /**
     * M and later pass true, so back and outside touches cannot dismiss the dialog and only OK
     * leads on; before M the dialog can be cancelled, which marks GPS as resolved and re-enters
     * the gate.
     */
    private void showEnableGpsDialog(boolean notCancelable) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.enable_gps));
        if (notCancelable) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                gpsResolved = true;
                checkLocationPermission();
            }
        });
        dialog.setMessage(getString(R.string.enablle_gps_message));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The return lands in the gpsRequestCode branch of onActivityResult, which
                // re-checks the provider.
                startActivityForResult(intent, gpsRequestCode);
            }
        });
        // Showing a dialog on a finishing activity can fail with a window token error, so it is
        // skipped then.
        if(!isFinishing())
            dialog.show();
    }

    private void proceed() {
        routeToNextStep();
    }

    /**
     * Only request code 11, the location request, is handled here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 11:
                // An empty result (cancelled request) counts as not granted
                boolean allPermissionGranted = grantResults.length > 0;
                // A single denied entry clears the flag.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPermissionGranted = false;
                        break;
                    }
                }

                if (allPermissionGranted)
                    proceed();
                else {
                    // this.permissions is needed because the parameter of the same name hides the
                    // field.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(TrackMyDeviceSplashActivity.this, this.permissions[0])) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getResources().getString(R.string.need_permissions_text));
                        builder.setMessage(getResources().getString(R.string.need_permissions_message));
                        builder.setPositiveButton(getResources().getString(R.string.grant), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                ActivityCompat.requestPermissions(TrackMyDeviceSplashActivity.this, TrackMyDeviceSplashActivity.this.permissions, 11);
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.cancel_caps_off), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                            }
                        });
                        if(!isFinishing())
                            builder.show();
                    } else {
                        // Denied with no rationale offered, meaning "don't ask again" was chosen,
                        // so the screen closes.
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.unable_to_get_permission_text), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
                // Runs after every code 11 result whatever branch was taken, and reads the current
                // permission state rather than grantResults.
                trackPermissionState();
        }
    }

    /**
     * Logs a kh_grant_permission event with deny or allow for location_permission; any exception
     * is printed so analytics cannot break the flow.
     */
    private void trackPermissionState() {
        try {
            if (ActivityCompat.checkSelfPermission(TrackMyDeviceSplashActivity.this, permissions[0]) != PackageManager.PERMISSION_GRANTED)
                AppUtils.logEvent(AnalyticsAction.kh_grant_permission.toString(), EventParamsBuilder.create().setScreenName(ScreenName.grant_permission_dialog.toString()).setDescription(
                        UiEvent.deny.toString()).put(EventParamsBuilder.ParamKey.kh_app_permission_id.toString(), "location_permission"));

            else
                AppUtils.logEvent(AnalyticsAction.kh_grant_permission.toString(), EventParamsBuilder.create().setScreenName(ScreenName.grant_permission_dialog.toString()).setDescription(
                        UiEvent.allow.toString()).put(EventParamsBuilder.ParamKey.kh_app_permission_id.toString(), "location_permission"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each launched step uses the request code its result handler expects: onboarding 4, phone
     * validation 1, profile details 2, pairing 3, social sign-in 5. Example: signup not done,
     * onboarding done, a verification code present, social sign-up not done, an existing user and
     * pairing not done gives startClovePairWallet with code 3.
     */
    private void routeToNextStep() {
        if (!Prefs.getBoolean(activity, AppPreferenceKey.IS_SIGNUP_DONE, false)) {
            if (!Prefs.getBoolean(activity, AppPreferenceKey.IS_APP_ONBOARDING_DONE, false))
                IntentLauncher.startCloveOnboarding(this, 4);
            else if (AppUtils.isNullOrEmpty(verificationCode))
                IntentLauncher.startPhoneValidation(this, 1);
            else if (AppPreferences.isSocialSignUpDone(getApplicationContext()))
                IntentLauncher.startProfileDetails(this, SignUpType.NEW_PROFILE, verificationCode, isExistingUser, bleDeviceAddress, 2); // proceed to signup
            else if (isExistingUser) {
                if (!Prefs.getBoolean(activity, AppPreferenceKey.IS_BT_PAIRING_DONE, false))
                    IntentLauncher.startClovePairWallet(this, 3, isExistingUser);
                else {
                    IntentLauncher.startPhysicalWalletScreen(this);
                    // Marks signup done for an existing user who has already paired, so later
                    // launches take the outer branch.
                    AppPreferences.setSignUpDone(getApplicationContext(), true);
                    finish();
                }
            } else
                IntentLauncher.startSocialSignIn(this, 5);
        } else if (!Prefs.getBoolean(activity, AppPreferenceKey.IS_BT_PAIRING_DONE, false))
            IntentLauncher.startClovePairWallet(this, 3, isExistingUser);
        else {
            IntentLauncher.startPhysicalWalletScreen(this);
            // Closing the splash keeps Back from returning to it.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != gpsRequestCode) {
            switch (requestCode) {
                case 1:
                    if (resultCode == Activity.RESULT_OK) {
                        AppPreferences.setPhoneVerificationDone(this, true);
                        // Stored in fields that routeToNextStep reads on the next pass.
                        verificationCode = data.getStringExtra("phone-verification-code-key");
                        isExistingUser = data.getBooleanExtra("is-existing-user-key", false);
                        // An existing user counts as signed up at once.
                        if (isExistingUser) AppPreferences.setSignUpDone(getApplicationContext(), true);
                        AppPreferences.setExistingUser(activity, isExistingUser);

                        // Runs the whole gate again rather than routeToNextStep, so GPS and the
                        // permission are confirmed before the next step starts.
                        checkLocationPermission();

                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        makeToastFromResource(this, R.string.phone_verification_cancelled, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        finish();
                    }
                    break;
                case 2:
                    if (resultCode == Activity.RESULT_OK) {
                        AppPreferences.setSignUpDone(getApplicationContext(), true);

                        checkLocationPermission();

                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        makeToastFromResource(this, R.string.signup_cancelled, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // Other results retry: the flags are unchanged, so with onboarding done, a
                        // code present and social sign-up done the gate relaunches profile
                        // details.
                        makeToastFromResource(this, R.string.signup_failed, Toast.LENGTH_SHORT).show();
                        checkLocationPermission();
                    }
                    break;
                case 3:
                    if (resultCode == Activity.RESULT_OK) {
                        AppPreferences.setBtPairingDone(getApplicationContext(), true);
                        // A successful result without data keeps the previous address.
                        if (data != null)
                            bleDeviceAddress = data.getStringExtra("ble-device-address");

                        checkLocationPermission();


                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        makeToastFromResource(this, R.string.bt_pairing_cancelled, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        makeToastFromResource(this, R.string.bt_pairing_failed, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
                case 4:
                    if (resultCode == Activity.RESULT_OK) {
                        AppPreferences.setOnboardingDone(this, true);

                        checkLocationPermission();

                    } else {
                        finish();
                    }
                    break;
                case 5:
                    if (resultCode == Activity.RESULT_OK) {
                        AppPreferences.setSocialSignUpDone(getApplicationContext(), true);

                        checkLocationPermission();

                    } else {
                        makeToastFromResource(this, R.string.social_sign_up_failed, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
                // Back from the app details screen: onResume goes on once the permission is granted.
                case 22:
                    break;
                // Any other request code is treated as a failed signup and closes the screen.
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    makeToastFromResource(this, R.string.signup_failed, Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        } else {
            // Return from location settings.
            LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean mIsGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Any one of these conditions marks GPS resolved, but only the pre-M path reads it; on
            // M and later, returning with GPS still off shows the GPS dialog again.
            if (mIsGpsEnabled) gpsResolved = true;
            if (AppPreferences.shouldSkipGpsCheck(this))
                gpsResolved = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                gpsResolved = true;

            checkLocationPermission();
        }
    }
    @Override
    public void onDialogConfirmed() {
        routeToNextStep();
    }
}
