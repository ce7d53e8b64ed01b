/*
 * Hosts the sign-up form. It reads the sign-up type and the flow extras from its intent, copies
 * them into a SignUpFragment's arguments and shows that fragment. As the sign-up callback it
 * toggles a progress overlay and shows errors as toasts. On success it saves the returned address,
 * resets the API client and finishes with RESULT_OK after 500 ms. It forwards activity results to
 * the fragment, and its back button steps from the manual form back to the social options before
 * leaving.
 */
package lanvivel.commons.social.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;
import lanvivel.commons.social.SocialUtils;
import lanvivel.commons.social.server.SignUpResponse;
import lanvivel.commons.social.server.SignUpType;
import lanvivel.commons.social.server.SignUpValidationCallBacks;

import unnamed.ApiClient;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BusProvider;

/**
 * Activity for having the social signup flow or Manual flow
 */
public class SignUpActivity extends CloveBaseActivity implements SignUpValidationCallBacks {
    /**
     * Read directly by onActivityResult and onBackPressed, including the fragment's container
     * views, so it has to be created in onCreate first.
     */
    SignUpFragment signUpFragment;

    private final int BACK_TIME_INTERVAL = 3000;
    private final String TAG = SignUpActivity.class.getSimpleName();
    private long mBackPressed;
    private LinearLayout progressContainer;
    /**
     * Replaced in setupSignUpFragment by the type carried in the intent.
     */
    private SignUpType signUpType = SignUpType.NEW_PROFILE;
    private String mVerificationCode;
    private String mBleDeviceAddress;
    private boolean mIsCloveUser;
    private boolean mIsExistingUser;

    @Override
    public String getScreenName() {
        return SignUpActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        progressContainer = findViewById(R.id.sign_in_progressContainer);

        SocialUtils.init();
        setupSignUpFragment();
    }

    private void setupSignUpFragment() {
        setToolbarTitle(R.string.profile);

        signUpType = SignUpType.fromIntent(getIntent());
        mVerificationCode = getIntent().getStringExtra("phone-verification-code-key");
        mIsCloveUser = getIntent().getBooleanExtra("is-clove-user", false);
        mBleDeviceAddress = getIntent().getStringExtra("ble-device-address");
        mIsExistingUser = getIntent().getBooleanExtra("is-existing-user-key", false);

        signUpFragment = new SignUpFragment();
        Bundle bundle = new Bundle();
        // NEW_PROFILE forwards every extra. EDIT_PROFILE forces the existing-user flag to true and
        // sends no verification code. Any other type commits no fragment.
        switch (signUpType) {
            case NEW_PROFILE:
                bundle.putSerializable("CloveAppSignUpType", signUpType);
                bundle.putString("phone-verification-code-key", mVerificationCode);
                bundle.putBoolean("is-clove-user", mIsCloveUser);
                bundle.putString("ble-device-address", mBleDeviceAddress);
                bundle.putBoolean("is-existing-user-key", mIsExistingUser);
                signUpFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.sign_in_container, signUpFragment)
                        .commit();
                break;

            case EDIT_PROFILE:
                bundle.putSerializable("CloveAppSignUpType", SignUpType.EDIT_PROFILE);
                bundle.putBoolean("is-existing-user-key", true);
                bundle.putBoolean("is-clove-user", mIsCloveUser);
                bundle.putString("ble-device-address", mBleDeviceAddress);
                signUpFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.sign_in_container, signUpFragment)
                        .commit();
                break;
        }
    }

    @Override
    public void showProgress(boolean show) {
        if (show)
            progressContainer.setVisibility(View.VISIBLE);
        else
            progressContainer.setVisibility(View.GONE);
    }

    @Override
    public void onSignUpSuccess(SignUpType type, SignUpResponse response) {
        AppPreferences.saveAddress(this, response.getAddress());
        ApiClient.reset();
        // Waits 500 ms before hiding progress, setting RESULT_OK and finishing.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                showProgress(false);
                setResult(RESULT_OK);
                finish();
            }
        }, 500);
    }

    @Override
    protected void onStart() {
        // The activity stays registered on the bus only between onStart and onStop, so events
        // arrive only while it is started.
        BusProvider.getInstance().getBus().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        BusProvider.getInstance().getBus().unregister(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to the sign-up fragment, whatever the request code.
        signUpFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSignUpError(SignUpType type, String error) {
        // An empty or null error message falls back to a generic error string.
        makeToast(this, AppUtils.isNullOrEmpty(error) ? getResources().getString(R.string.social_generic_error) : error, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onBackPressed() {
        // When the social options are hidden and this is a new sign-up that is not an edit, back
        // brings the social options back instead of leaving. In every other case back behaves as
        // usual.
        if (signUpFragment.mSocialSignupContainer.getVisibility() != View.VISIBLE) {
            if (!mIsExistingUser && signUpType != SignUpType.EDIT_PROFILE) {
                signUpFragment.mManualSignupContainer.setVisibility(View.GONE);
                signUpFragment.mSocialSignupContainer.setVisibility(View.VISIBLE);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
