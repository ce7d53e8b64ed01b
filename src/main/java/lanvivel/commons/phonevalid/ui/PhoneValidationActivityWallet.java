/*
 * Runs a phone-number verification flow inside one fragment container. The number-entry fragment
 * reports a number, the activity requests a verification code for it, and then swaps in the
 * OTP-entry fragment. A submitted OTP is stored and combined with the number into a Base64 auth
 * token. In the normal flow the server is then asked whether an account exists for that number,
 * which chooses between the existing-user and sign-up fragments; in the modify-phone flow the
 * stored number is replaced through a PUT call. The fields mobileNumber and verificationCode carry
 * state between these steps, so the code request must succeed before an OTP can be used.
 */
package lanvivel.commons.phonevalid.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.R;
import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.social.server.SignUpPayLoad;
import lanvivel.commons.social.server.SignUpResponse;
import lanvivel.commons.social.server.SignUpService;
import lanvivel.commons.social.server.SignUpType;
import lanvivel.commons.social.server.SignUpValidationCallBacks;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.AnalyticsAction;
import unnamed.AnalyticsEvent;
import unnamed.ApiClient;
import unnamed.ApiResponse;
import unnamed.AppPreferenceKey;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.EnterNumberFragment;
import unnamed.EnterOtpFragment;
import unnamed.EventParamsBuilder;
import unnamed.ExistingUserFragment;
import android.support.v4.app.FragmentManager;
import com.google.gson.Gson;
import unnamed.HeaderJsonRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import unnamed.OtpDoneFragment;
import unnamed.PhoneNumberInfo;
import unnamed.PhoneVerificationListener;
import unnamed.PhoneVerificationResponse;
import unnamed.Prefs;
import com.android.volley.Response;
import unnamed.ScreenName;
import com.android.volley.ServerError;
import com.google.gson.reflect.TypeToken;
import unnamed.UiEvent;
import unnamed.ViewId;
import com.android.volley.VolleyError;

/**
 * Serves as the PhoneVerificationListener for the hosted fragments; each callback moves the flow
 * on by replacing the fragment in R.id.fragmentContainer or by sending a request whose callbacks
 * do so.
 */
public class PhoneValidationActivityWallet extends CloveBaseActivity implements PhoneVerificationListener {
    @Override
    public String getScreenName() {
        return ScreenName.mobile_number_verification_screen.toString();
    }

    /**
     * Which app hosts the verification, for the screens that word it per app.
     */
    public CloveCommonApplication.ApplicationType getApplicationType() {
        return ((CloveCommonApplication) getApplication()).getApplicationType();
    }

    /**
     * Static, so every instance shares it; onCreate sets it to the simple class name, and every
     * request sent from here is tagged with it so the queue can address this screen's requests as
     * a group.
     */
    private static String requestTag;

    /**
     * Last PhoneNumberInfo reported by the number fragment; it stays null until a number is
     * entered, and later re-shows of the number fragment are built from it.
     */
    private PhoneNumberInfo phoneNumberInfo;
    private ProgressDialog progressDialog;
    /**
     * Assigned only in the success callback of the verification-code request, so it holds the
     * number the OTP was sent to; the user lookup, the auth token and the phone update all read
     * it.
     */
    private String mobileNumber;
    /**
     * Set when a non-empty OTP is submitted and cleared when an empty one is; it goes into the
     * auth token, the result intent and both server payloads.
     */
    private String verificationCode;
    /**
     * Self reference read by the anonymous request callbacks; it stays null until onCreate runs.
     */
    private PhoneValidationActivityWallet hostActivity;
    /**
     * Read from the launching intent and false when the extra is absent; true sends a submitted
     * OTP to the phone update instead of the user lookup, and rejects a number equal to the stored
     * one.
     */
    private boolean modifyPhoneScenario = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verification_wallet);
        requestTag = this.getClass().getSimpleName();

        hostActivity = this;
        modifyPhoneScenario = getIntent().getBooleanExtra("is-modify-phone-number-scenario-key", false);
        showInitialFragment();
    }

    private void showInitialFragment() {
        showVerificationFragment();
    }

    private void showVerificationFragment() {
        // On the first show no info exists yet, so newInstanceForModify is used; after a number
        // has been entered, a reset rebuilds the fragment from the saved info.
        EnterNumberFragment fragment = phoneNumberInfo != null ?
                EnterNumberFragment.newInstance(phoneNumberInfo, modifyPhoneScenario) :
                EnterNumberFragment.newInstanceForModify(modifyPhoneScenario);
        // The transaction is not added to the back stack, so Back leaves the activity instead of
        // stepping through earlier flow screens.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    // Phone Verification Listener.
    @Override
    public void onPhoneNumberEntered(final String mobileNumber, PhoneNumberInfo phoneNumberInfo) {
        // Kept even when the number is rejected below, so a later reset still has it.
        this.phoneNumberInfo = phoneNumberInfo;
        if (modifyPhoneScenario){
            String currentPhone = AppPreferences.getUserPhoneNo(this);
            // Example: with 5551234 stored and 5551234 entered, only the same-number toast shows
            // and no request is sent; any other number goes on to the code request.
            if (mobileNumber.equals(currentPhone)) {
                CloveBaseActivity.makeToast(this, getResources().getString(R.string.phone_no_same_alert), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        startPhoneVerification(mobileNumber);
    }

    @Override
    public void onOtpSubmitted(String code) {
        // A null or empty code counts as a failure: the code is cleared, an error toast shows and
        // number entry comes back.
        if (!AppUtils.isNullOrEmpty(code)) {
            AppPreferences.saveUserOtp(this, code);
            verificationCode = code;
            if(!modifyPhoneScenario) {
                // Only the normal flow stores the number at this point; the modify flow stores it
                // after the server confirms the update.
                AppPreferences.saveUserPhoneNo(this,mobileNumber);
                checkUserByMobile();
            }else {
                updateExistingPhoneNumber();
            }
        } else {
            verificationCode = null;
            CloveBaseActivity.makeToastFromResource(this, R.string.phone_verification_error,
                    Toast.LENGTH_LONG).show();
            onResetVerification();
        }
    }

    @Override
    public void resendOtp(String phoneNumber) {
        // Resending skips the same-number check and repeats the code request; on success the OTP
        // fragment is shown again.
        sendPhoneVerificationCode(phoneNumber);
    }

    /**
     * Looks up the account for mobileNumber with a GET to userbymobile/<number>. A modal dialog
     * covers the call, and the auth token goes in the x-clove-auth-token header.
     */
    private void checkUserByMobile() {

        final ProgressDialog dialog = ProgressDialog.show(this,
                "Connecting...", "Retrieving data for phone number " + mobileNumber);

        String apiUrl = ApiClient.getInstance()
                .buildUrl("userbymobile/" + mobileNumber);

        HashMap<String, String> params = new HashMap<String, String>();
        String authToken = "";
        try {
            // The token is Base64 of the UTF-8 bytes of "number:code", e.g. "5551234:1234". trim
            // removes the line break that Base64.DEFAULT appends, and the token is saved so that
            // later requests can send it.
            authToken = Base64.encodeToString(
                    (mobileNumber + ":" + verificationCode).getBytes("UTF-8"),
                    Base64.DEFAULT).trim();
            AppPreferences.saveAuthToken(this, authToken);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("x-clove-auth-token", authToken);

        HeaderJsonRequest getRequest = new HeaderJsonRequest(Request.Method.GET, apiUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A response can arrive after the user leaves, so the dialog and the UI
                        // are touched only while the activity is alive and not finishing.
                        if (hostActivity != null && !hostActivity.isFinishing()) {

                            dialog.cancel();
                            handleUserLookupResponse(response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (hostActivity != null && !hostActivity.isFinishing()) {

                    dialog.cancel();
                    // Error types are matched by exact class, so a subclass of NoConnectionError
                    // or ServerError falls to the last branch. A connection error only shows a
                    // toast and keeps the OTP screen up for a retry.
                    if (error.getClass().equals(NoConnectionError.class)) {
                        AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                                .setScreenName(ScreenName.enter_otp_screen.toString())
                                .setUiElementName(ViewId.next_arrow.toString())
                                .setDescription(UiEvent.error_internet_connection.toString()));
                        CloveBaseActivity.makeToastFromResource(PhoneValidationActivityWallet.this, R.string.checkyourinternet, Toast.LENGTH_LONG).show();
                    } else if (error.getClass().equals(ServerError.class)) {
                        AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                                .setScreenName(ScreenName.enter_otp_screen.toString())
                                .setUiElementName(ViewId.next_arrow.toString())
                                .setDescription(UiEvent.error_internal_api.toString()));
                        // A server error whose body parses as JSON is treated as a rejected OTP:
                        // the toast shows with no reset, so another code can be typed. An empty or
                        // non-JSON body resets to number entry with a generic error.
                        if (error.networkResponse != null && error.networkResponse.data.length > 0) {
                            String html = new String(error.networkResponse.data);
                            try {
                                new JSONObject(html);
                                CloveBaseActivity.makeToast(PhoneValidationActivityWallet.this,
                                        getString(R.string.inavlid_otp), Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                showErrorAndReset(getString(R.string.error_msg));
                            }
                        } else {
                            showErrorAndReset(getString(R.string.error_msg));
                        }
                    } else {
                        AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                                .setScreenName(ScreenName.enter_otp_screen.toString())
                                .setUiElementName(ViewId.next_arrow.toString())
                                .setDescription(UiEvent.error_internal_api.toString()));
                        showErrorAndReset(getString(R.string.error_msg));
                    }

                }
            }
        }, params);

        getRequest.setTag(requestTag);

        ApiClient.getInstance().addToRequestQueue(getRequest);

    }

    /**
     * Status "ERROR" means no account exists for the number and opens the sign-up fragment; "OK"
     * caches the returned user and opens the existing-user fragment. Any other status leaves the
     * screen unchanged.
     */
    private void handleUserLookupResponse(JSONObject response) {

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic argument, which Gson needs to build a
        // UserDataModel for the data field instead of a plain map.
        Type type = new TypeToken<ApiResponse<UserDataModel>>() {
        }.getType();
        ApiResponse<UserDataModel> data;
        data = gson.fromJson(response.toString(), type);
        if (data.getStatus().equals("ERROR")) {
            AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                    .setScreenName(ScreenName.enter_otp_screen.toString())
                    .setUiElementName(ViewId.next_arrow.toString())
                    .setDescription(UiEvent.open_social_login_screen.toString()));
            showSignUpFragment();
        } else if (data.getStatus().equals("OK")) {
            UserDataModel userModel = data.getData();
            userModel.getIsCloveUser();
            AppPreferences.saveUserData(getApplicationContext(),
                    data.getData());

            AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                    .setScreenName(ScreenName.enter_otp_screen.toString())
                    .setUiElementName(ViewId.next_arrow.toString())
                    .setDescription(UiEvent.open_existing_user_screen.toString()));
            showExistingUserFragment();
        }
    }

    /**
     * Ends the flow with RESULT_OK, the OTP and the existing-user flag; submitProfileEdit passes
     * true on success, and account removal passes false.
     */
    public void finishWithResult(boolean isExistingUser) {
        Intent data = new Intent();
        data.putExtra("phone-verification-code-key", verificationCode);
        data.putExtra("is-existing-user-key", isExistingUser);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Sends the cached profile, the number from preferences and the OTP to the server as an
     * EDIT_PROFILE sign-up, with editProfile encoded as "1" or "0". Success ends the flow as an
     * existing user; failure shows a toast and keeps the screen.
     */
    public void submitProfileEdit(final boolean editProfile) {

        try {

            final ProgressDialog progressDialog = new ProgressDialog(
                    hostActivity);
            progressDialog.setMessage(getString(R.string.retriving_profile));
            progressDialog.show();

            SignUpPayLoad signUpPayLoad = new SignUpPayLoad();
            signUpPayLoad
                    .setName(AppPreferences.getUserData(hostActivity)
                            .getName());
            // Gender is upper-cased when present; a null gender is passed through as null.
            signUpPayLoad.setGender(AppPreferences.getUserData(hostActivity)
                    .getGender() != null ? AppPreferences
                    .getUserData(hostActivity).getGender().toUpperCase()
                    : AppPreferences.getUserData(hostActivity).getGender());
            signUpPayLoad
                    .setEmailId(AppPreferences.getUserData(hostActivity)
                            .getEmailId());
            signUpPayLoad.setDeviceId(Settings.Secure.getString(
                    hostActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            // Falls back to an empty string when no phone number is stored under USER_PHONE_NO.
            signUpPayLoad.setMobileNumber(Prefs.getString(hostActivity,
                    AppPreferenceKey.USER_PHONE_NO, ""));
            signUpPayLoad.setUserType("User");

            signUpPayLoad.setSocialMediaDetails(AppPreferences.getUserData(hostActivity)
                    .getSocialMediaDetails());

            signUpPayLoad.setEditProfile(editProfile ? "1" : "0");
            // Without a Bluetooth adapter the address is sent as an empty string; a missing BLE id
            // is likewise sent as empty rather than null.
            signUpPayLoad.setBluetoothAddress(BluetoothAdapter.getDefaultAdapter() != null ? BluetoothAdapter.getDefaultAdapter().getAddress() : "");
            signUpPayLoad.setCloveDeviceBleId(AppPreferences.getUserData(hostActivity)
                    .getCloveDeviceBleId() == null ? "" : AppPreferences
                    .getUserData(hostActivity).getCloveDeviceBleId());

            signUpPayLoad.setVerificationCode(this.verificationCode);

            signUpPayLoad.setFcmRegistrationId(
                    Prefs.getString(hostActivity,
                            AppPreferenceKey.FCM_REGISTRATION_ID, ""));

            // The service receives the payload as JSON, the stored user id and a File named after
            // the stored profile picture, and reports back only through the callbacks below.
            SignUpService mSignUpService = new SignUpService(this,
                    SignUpType.EDIT_PROFILE, new Gson()
                    .toJson(signUpPayLoad),
                    AppPreferences.getUserData(hostActivity).getId(),
                    new File(AppPreferences.getUserData(hostActivity)
                            .getProfilePictureName()),
                    new SignUpValidationCallBacks() {

                        @Override
                        public void onSignUpSuccess(SignUpType type,
                                              SignUpResponse signUpResponse) {

                            // The dialog is dismissed only while it is showing and the activity is
                            // not finishing, because the callback can outlive the screen.
                            if (progressDialog != null
                                    && progressDialog.isShowing()
                                    && !hostActivity.isFinishing())
                                progressDialog.dismiss();

                            hostActivity.finishWithResult(true);

                        }

                        @Override
                        public void showProgress(boolean isProgressOn) {

                        }

                        @Override
                        public void onSignUpError(SignUpType type, String message) {
                            if (progressDialog != null
                                    && progressDialog.isShowing()
                                    && !hostActivity.isFinishing())
                                progressDialog.dismiss();
                            CloveBaseActivity.makeToast(hostActivity,
                                    getString(R.string.unable_fetch_profile),
                                    Toast.LENGTH_SHORT).show();

                        }
                    });

            mSignUpService.execute();
        } catch (Exception e) {
            e.printStackTrace();
            CloveBaseActivity.makeToast(hostActivity,
                    getString(R.string.unable_fetch_profile), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Deletes the account with a DELETE to removeUser, sending the user id, the mobile number and
     * the saved auth token as headers. On success the stored user data is cleared and the flow
     * ends with isExistingUser false.
     */
    public void removeUserAccount(final String userId,
            final String userMobileNumber) {
        // Unlike the other requests, this dialog is kept in a field, so both callbacks dismiss
        // whichever dialog was stored there most recently.
        progressDialog = ProgressDialog.show(this,
                "",
                getResources().getString(R.string.please_wait_string));


        HashMap<String, String> params = new HashMap<String, String>();
        String newAccessToken = AppPreferences.getAuthToken(PhoneValidationActivityWallet.this);
        params.put("x-clovenet-id", userId);
        params.put("x-clovenet-mobileNumber", userMobileNumber);
        params.put("x-clove-auth-token", newAccessToken);

        String apiUrl = ApiClient.getInstance()
                .buildUrl("removeUser");

        HeaderJsonRequest deleteRequest = new HeaderJsonRequest(Request.Method.DELETE, apiUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (progressDialog != null && progressDialog.isShowing()
                                && !isFinishing())
                            progressDialog.dismiss();

                        handleRemoveUserResponse(response);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && progressDialog.isShowing()
                        && !isFinishing())
                    progressDialog.dismiss();

                // A connection error only toasts; any other failure toasts and returns to number
                // entry.
                if (error.getClass().equals(NoConnectionError.class)) {
                    CloveBaseActivity.makeToastFromResource(PhoneValidationActivityWallet.this, R.string.checkyourinternet, Toast.LENGTH_LONG).show();
                } else {
                    showErrorAndReset(getString(R.string.error_msg));
                }
            }
        }, params);
        deleteRequest.setTag(requestTag);
        ApiClient.getInstance().addToRequestQueue(deleteRequest);
    }

    private void handleRemoveUserResponse(JSONObject response) {

        // Only a status string containing "OK" clears the data and finishes. A null response or a
        // missing status shows the unexpected-error toast, and any other status shows nothing.
        try {
            if (response != null) {
                if (response.getString("status").contains(
                        "OK")) {
                    AppPreferences.clearUserData(this);
                    finishWithResult(false);
                }
            } else {
                showErrorResId(R.string.unexpected_error);
            }
        } catch (Exception e) {
            showErrorResId(R.string.unexpected_error);
        }
    }

    /**
     * Toast failures are caught and printed so that an error report cannot crash the flow.
     */
    private void showErrorResId(int error_message_id) {
        try {
            CloveBaseActivity.makeToastFromResource(this, error_message_id, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showExistingUserFragment() {
        ExistingUserFragment fragment = ExistingUserFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    /**
     * Shown when the lookup reports no account for the verified number.
     */
    private void showSignUpFragment() {
        OtpDoneFragment fragment = OtpDoneFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    /**
     * Execute the api call to update the phone no
     */
    private void updateExistingPhoneNumber() {
        // The old number comes from preferences and the new one from the verified field. The token
        // is rebuilt from the new number and the OTP and saved before updatePhoneNumber reads it
        // back for its header, so this order matters.
        String oldMobileNumber = AppPreferences.getUserPhoneNo(getApplicationContext());
        String newMobileNumber = this.mobileNumber;
        try {
            String authToken = Base64.encodeToString(
                    (mobileNumber + ":" + verificationCode).getBytes("UTF-8"),
                    Base64.DEFAULT).trim();
            AppPreferences.saveAuthToken(this,authToken);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        updatePhoneNumber(oldMobileNumber, newMobileNumber);
    }

    /**
     * Execute the api call to update the phone no
     */
    private void updatePhoneNumber(String oldMobileNumber,
                                   final String newMobileNumber) {
        // The same check onPhoneNumberEntered makes against the stored number; an equal number
        // toasts and sends nothing.
        if (oldMobileNumber.equals(newMobileNumber)) {
            CloveBaseActivity.makeToast(PhoneValidationActivityWallet.this, "New phone number is same as existing one", Toast.LENGTH_SHORT).show();
            return;
        }

        String apiUrl = ApiClient.getInstance().buildUrl(
                "updateUserPhoneNo");

        try {
            final ProgressDialog dialog = ProgressDialog.show(
                    PhoneValidationActivityWallet.this, "",
                            "Please wait...");

            // The body carries the stored user id, the new number and the OTP; the saved token
            // travels separately as the x-clove-auth-token header.
            JSONObject payLoad = new JSONObject();
            payLoad.put("userId", AppPreferences.getUserId(this));
            payLoad.put("mobileNumber", newMobileNumber);
            payLoad.put("verificationCode", verificationCode);

            HashMap<String, String> params = new HashMap<String, String>();
            String newAccessToken = AppPreferences.getAuthToken(PhoneValidationActivityWallet.this);
            params.put("x-clove-auth-token", newAccessToken);

            HeaderJsonRequest putRequest = new HeaderJsonRequest(Request.Method.PUT, apiUrl,
                    payLoad, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (!isFinishing() && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            try {
                                if (response != null
                                        && response.has("status")) {
                                    // Only the exact string "OK" calls onPhoneUpdated. Any other
                                    // status, a missing status or a parse exception shows the
                                    // unexpected-error toast, and the screen stays open.
                                    if (response.get("status")
                                            .equals("OK")) {
                                        onPhoneUpdated(newMobileNumber);
                                    } else {
                                        CloveBaseActivity.makeToast(PhoneValidationActivityWallet.this,
                                                getString(R.string.unexpected_error),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    CloveBaseActivity.makeToast(PhoneValidationActivityWallet.this,
                                            getString(R.string.unexpected_error),
                                            Toast.LENGTH_SHORT).show();

                                }
                            } catch (Exception e) {
                                CloveBaseActivity.makeToast(PhoneValidationActivityWallet.this,
                                        getString(R.string.unexpected_error),
                                        Toast.LENGTH_SHORT).show();

                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isFinishing() && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // A connection error keeps the OTP screen; any other failure toasts
                            // and returns to number entry.
                            if (error.getClass().equals(NoConnectionError.class)) {
                                CloveBaseActivity.makeToast(PhoneValidationActivityWallet.this, getString(R.string.checkyourinternet), Toast.LENGTH_SHORT).show();
                            } else {
                                showErrorAndReset(getString(R.string.error_msg));
                            }

                        }
                    }, params);
            putRequest.setTag(requestTag);
            ApiClient.getInstance().addToRequestQueue(putRequest);
        } catch (Exception e) {
            // An exception while building the payload or the request records RESULT_CANCELED but
            // leaves the activity open.
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Writes the new number into the cached user model and the phone preference, then returns it
     * to the caller under MobileNo with RESULT_OK and closes. If any step throws, the error toast
     * shows and the screen still closes, keeping whatever result had been set.
     */
    private void onPhoneUpdated(final String newMobileNumber) {

        try {
            CloveBaseActivity.makeToast(PhoneValidationActivityWallet.this, "Phone number updated to " + newMobileNumber, Toast.LENGTH_SHORT).show();
            UserDataModel userData = AppPreferences.getUserData(this);
            userData.setMobileNumber(newMobileNumber);
            AppPreferences.saveUserData(this, userData);
            AppPreferences.saveUserPhoneNo(this, newMobileNumber);
            setResult(Activity.RESULT_OK, new Intent().putExtra(
                    "MobileNo", newMobileNumber));
            closeScreen();

        } catch (Exception e) {
            CloveBaseActivity.makeToast(hostActivity,
                    getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT)
                    .show();
            closeScreen();
        }
    }

    private void closeScreen() {
        finish();
    }

    @Override
    public void onResetVerification() {
        resetToVerificationFragment();
    }

    private void resetToVerificationFragment() {
        showVerificationFragment();
    }

    private void startPhoneVerification(final String phoneNumber) {
        sendPhoneVerificationCode(phoneNumber);
    }

    // Requests a verification code for the given phone number.
    private void sendPhoneVerificationCode(final String phoneNumnber) {

        // Sent as a plain JsonObjectRequest with the number appended to the URL path, so unlike
        // the other calls it carries no auth header.
        final ProgressDialog dialog = new ProgressDialog(
                PhoneValidationActivityWallet.this);
        dialog.setMessage("Please wait...");
        dialog.show();

        String mUrl = "https://prod.service.example/phoneNoVerification/" + phoneNumnber;
        JsonObjectRequest sendVerificationMessageRequest = new JsonObjectRequest(
                Request.Method.GET, mUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isFinishing() && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        Gson gson = new Gson();
                        PhoneVerificationResponse verificationData = gson.fromJson(
                                response.toString(), PhoneVerificationResponse.class);
                        // Any body that Gson maps to a non-null object counts as success; only
                        // here does mobileNumber change, which every later step depends on.
                        if (verificationData != null) {
                            mobileNumber = phoneNumnber;
                            showOtpFragment(phoneNumnber);
                        } else {
                            showErrorAndReset(getString(R.string.error_msg));
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isFinishing() && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (error.getClass().equals(NoConnectionError.class)) {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                            .setScreenName(ScreenName.mobile_number_verification_screen.toString())
                            .setUiElementName(ViewId.send_otp_button.toString())
                            .setDescription(UiEvent.error_internet_connection.toString())
                            .put(EventParamsBuilder.ParamKey.kh_user_mobile_numnber.toString(), phoneNumnber));
                    CloveBaseActivity.makeToastFromResource(PhoneValidationActivityWallet.this, R.string.checkyourinternet, Toast.LENGTH_LONG).show();
                } else {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                            .setScreenName(ScreenName.mobile_number_verification_screen.toString())
                            .setUiElementName(ViewId.send_otp_button.toString())
                            .setDescription(UiEvent.error_internal_api.toString())
                            .put(EventParamsBuilder.ParamKey.kh_user_mobile_numnber.toString(), phoneNumnber));
                    String errorMessage = getString(R.string.error_msg);

                    // The server's own text replaces the generic message when the body is JSON
                    // with status "ERROR"; e.g. {"status":"ERROR","message":"x"} shows x. A
                    // missing network response, a non-JSON body or a missing field leaves
                    // error_msg in place through the catch.
                    try {
                        String responseString = new String(error.networkResponse.data);
                        JSONObject errorResopnse = new JSONObject(
                                responseString);

                        if (errorResopnse.getString("status").equals("ERROR")) {
                            errorMessage = errorResopnse.getString("message");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    showErrorAndReset(errorMessage);
                }
                // Logged for every failure, after the tap event chosen above.
                AppUtils.logEvent(AnalyticsEvent.API_ERROR,"phoneNoVerification/", "C2_EnterPhone", "activity");

            }
        });

        sendVerificationMessageRequest.setTag(requestTag);
        ApiClient.getInstance().addToRequestQueue(
                sendVerificationMessageRequest);
    }

    /**
     * Shows the message, then returns to number entry; exceptions from either step are only
     * printed.
     */
    private void showErrorAndReset(String message) {
        try {
            CloveBaseActivity.makeToast(PhoneValidationActivityWallet.this, message, Toast.LENGTH_SHORT).show();
            onResetVerification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showOtpFragment(String phoneNumber) {
        EnterOtpFragment fragment = EnterOtpFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Bundle bundle = new Bundle();
        // The number reaches the OTP fragment as the CLoveAppValidPhoneNo argument.
        bundle.putString("CLoveAppValidPhoneNo", phoneNumber);
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    /**
     * Every exit passes through here, including finishWithResult and closeScreen, so each close
     * fades out.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
