/*
 * Hosts a five-step profile form in one container, swapping fragments in a fixed order: name,
 * email, gender, date of birth, picture. Each step calls onNavigationButtonClick, which routes to
 * goToNextView or goToPreviousView. Both find the current step from the type of the fragment in
 * R.id.containerLayout and replace it with the neighbouring instance held in a field, so the same
 * fragment objects are reused as the user moves back and forth. The activity also receives sign-up
 * callbacks: success stores the address and finishes with RESULT_OK after a short delay, and an
 * error shows a toast.
 */
package lanvivel.commons.social.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;
import lanvivel.commons.social.server.SignUpResponse;
import lanvivel.commons.social.server.SignUpType;
import lanvivel.commons.social.server.SignUpValidationCallBacks;

import unnamed.AnalyticsAction;
import unnamed.ApiClient;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import android.support.v4.app.Fragment;
import unnamed.EventParamsBuilder;
import android.support.v4.app.FragmentManager;
import unnamed.ScreenName;
import unnamed.ViewId;

public class ProfileActivityWallet extends CloveBaseActivity implements SignUpValidationCallBacks, OnFragmentInteractionListener {

    private ProgressDialog progressDialog;
    private ProfileNameFragment profileNameFragment;
    private ProfileEmailFragment profileEmailFragment;
    private ProfileDOBFragment profileDobFragment;
    private ProfilePictureFragment profilePictureFragment;
    private ProfileGenderFragment profileGenderFragment;
    /**
     * Result code for leaving through the system back press; a successful sign-up finishes with
     * Activity.RESULT_OK instead.
     */
    public static final int RESULT_BACK_PRESSED = -11;

    /**
     * Codes passed to onNavigationButtonClick; only NEXT_BUTTON is tested there, so any other
     * value, PREVIOUS_BUTTON included, moves back a step.
     */
    public static final int NEXT_BUTTON = 1;
    public static final int PREVIOUS_BUTTON = 2;

    private static String TAG = "";

    /**
     * Descriptions logged with a top back button tap, naming the step the back move opens;
     * EXIT_APP is logged when the current step is the first one.
     */
    private static final String OPEN_PROFILE_NAME_SCREEN = "open_profile_name_screen";
    private static final String OPEN_PROFILE_EMAIL_SCREEN = "open_profile_email_screen";
    private static final String OPEN_PROFILE_GENDER_SCREEN= "open_profile_gender_screen";
    private static final String OPEN_PROFILE_DOB_SCREEN = "open_profile_dob_screen";
    private static final String EXIT_APP = "exit_app";

    /**
     * Set by goToPreviousView just before logging; they hold only the last back move's values and
     * feed nothing else.
     */
    private String top_back_button_action = "";
    private String current_screen_name = "";
    private ActionBar supportActionBar;

    @Override
    public String getScreenName() {
        // One name for the whole activity whatever step is showing; each step fragment logs its
        // own screen name when it starts.
        return unnamed.ScreenName.profile_details_screen.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        TAG = this.getClass().getSimpleName();

        initFragments();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // The title is hidden; showBackButton and hideBackButton later toggle the up arrow on
            // this same bar.
            supportActionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Called by the email and date-of-birth steps when their views are built; does nothing while
     * no action bar is set.
     */
    public void showBackButton() {
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
        }
    }

    public void hideBackButton() {
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            supportActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    private void initFragments() {
        // Reads the launch extras once; an absent is-clove-user or is-existing-user-key defaults
        // to false, and a missing string extra is passed on as null.
        SignUpType signUpType = SignUpType.fromIntent(getIntent());
        String phoneVerificationCode = getIntent().getStringExtra("phone-verification-code-key");
        boolean isCloveUser = getIntent().getBooleanExtra("is-clove-user", false);
        String bleDeviceAddress = getIntent().getStringExtra("ble-device-address");
        boolean isEditprofile = getIntent().getBooleanExtra("is-existing-user-key", false);

        // is-existing-user-key overrides whatever sign-up type the intent carried.
        if (isEditprofile) {
            signUpType = SignUpType.EDIT_PROFILE;
        }
        // One Bundle is shared by the name, gender, date-of-birth and picture fragments; the email
        // fragment is created without arguments.
        Bundle arguments = new Bundle();
        arguments.putSerializable("CloveAppSignUpType", signUpType);
        arguments.putString("phone-verification-code-key", phoneVerificationCode);
        arguments.putBoolean("is-clove-user", isCloveUser);
        arguments.putString("ble-device-address", bleDeviceAddress);
        arguments.putBoolean("is-existing-user-key", isEditprofile);


        FragmentManager fm = getSupportFragmentManager();
        profileNameFragment = ProfileNameFragment.newInstance();
        profileNameFragment.setArguments(arguments);

        profileGenderFragment = ProfileGenderFragment.newInstance();
        profileGenderFragment.setArguments(arguments);

        profileEmailFragment = ProfileEmailFragment.newInstance();

        profileDobFragment = ProfileDOBFragment.newInstance();
        profileDobFragment.setArguments(arguments);

        profilePictureFragment = ProfilePictureFragment.newInstance();
        profilePictureFragment.setArguments(arguments);


        // The name screen is the first step shown; a recreated activity keeps its restored step.
        if (fm.findFragmentById(R.id.containerLayout) == null) {
            fm.beginTransaction().replace(R.id.containerLayout, profileNameFragment, "profile").commit();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
    }

    /**
     * Advances one step, choosing the branch from the type of the fragment now in the container
     * rather than from a counter, so a restored fragment is recognised too. On the picture step
     * nothing is replaced, and with an empty container no branch matches.
     */
    public void goToNextView() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.containerLayout);

        if (currentFragment instanceof ProfileNameFragment) {
            fragmentManager.beginTransaction().replace(R.id.containerLayout, profileEmailFragment, "email").commit();
        } else if (currentFragment instanceof ProfileEmailFragment) {
            fragmentManager.beginTransaction().replace(R.id.containerLayout, profileGenderFragment, "gender").commit();
        } else if (currentFragment instanceof ProfileGenderFragment) {
            fragmentManager.beginTransaction().replace(R.id.containerLayout, profileDobFragment, "dob").commit();
        } else if (currentFragment instanceof ProfileDOBFragment) {
            fragmentManager.beginTransaction().replace(R.id.containerLayout, profilePictureFragment, "profile_picture").commit();
        } else if (currentFragment instanceof ProfilePictureFragment) {
        }
    }

    /**
     * Steps back one screen and logs a top back button tap in every case. From the name step
     * nothing is replaced and EXIT_APP is logged. For example, on the date-of-birth step the
     * gender fragment is swapped in and the event carries screen profile_dob_screen with
     * description open_profile_gender_screen.
     */
    public void goToPreviousView(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.containerLayout);

        if (currentFragment instanceof ProfileNameFragment) {
            top_back_button_action = EXIT_APP;
            current_screen_name = ScreenName.profile_name_screen.toString();
        }
        else if (currentFragment instanceof ProfileEmailFragment) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.containerLayout, profileNameFragment, "name")
                    .commit();
            top_back_button_action = OPEN_PROFILE_NAME_SCREEN;
            current_screen_name = ScreenName.profile_email_screen.toString();
        }

        else if (currentFragment instanceof ProfileGenderFragment) {
            fragmentManager.beginTransaction().replace(R.id.containerLayout, profileEmailFragment, "profile").commit();
            top_back_button_action = OPEN_PROFILE_EMAIL_SCREEN;
            current_screen_name = ScreenName.profile_gender_screen.toString();
        }

        else if (currentFragment instanceof ProfileDOBFragment){
            fragmentManager.beginTransaction().replace(R.id.containerLayout, profileGenderFragment, "gender").commit();
            top_back_button_action = OPEN_PROFILE_GENDER_SCREEN;
            current_screen_name = ScreenName.profile_dob_screen.toString();
        }

        else if (currentFragment instanceof ProfilePictureFragment){
            fragmentManager.beginTransaction().replace(R.id.containerLayout, profileDobFragment, "dob").commit();
            top_back_button_action = OPEN_PROFILE_DOB_SCREEN;
            current_screen_name = ScreenName.profile_picture_screen.toString();
        }
        // Logging action for top back button
        AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                .setScreenName(current_screen_name)
                .setUiElementName(ViewId.top_back_button.toString())
                .setDescription(top_back_button_action));
    }


    @Override
    public void onNavigationButtonClick(int next_previous_status) {
        if(next_previous_status == NEXT_BUTTON)
            goToNextView();
        else
            goToPreviousView();
    }

    @Override
    public void showProgress(boolean show) {
        // Showing is unconditional; hiding is skipped when the dialog is not visible or the
        // activity is finishing, so dismiss is not called on a window that is going away.
        if (show) {
            progressDialog.show();
        } else {
            if (progressDialog != null && progressDialog.isShowing() && !ProfileActivityWallet.this.isFinishing()) {
                progressDialog.dismiss();
            }
        }

    }


    /**
     * The address is saved and the API client reset at once. Closing is posted 500 ms later on a
     * Handler bound to the calling thread's Looper. Inside it, the dialog is hidden before
     * setResult and finish, so the isFinishing check in showProgress still allows the dismiss.
     */
    @Override
    public void onSignUpSuccess(SignUpType signUpType, SignUpResponse signUpResponse) {
        // update preferences
        AppPreferences.saveAddress(this, signUpResponse.getAddress());
        ApiClient.reset();
        // close the activity
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                ProfileActivityWallet.this.setResult(Activity.RESULT_OK);
                ProfileActivityWallet.this.finish();
            }
        }, 500);
    }

    @Override
    public void onSignUpError(SignUpType signUpType, String errorMessage) {
        // A null or empty message falls back to the generic social error string.
        makeToast(this, AppUtils.isNullOrEmpty(errorMessage) ? getResources().getString(R.string.social_generic_error) : errorMessage, Toast.LENGTH_SHORT).show();
    }


    /**
     * Moves back one step and always returns true; unlike onBackPressed it sets no result and
     * leaves the sign-up flag alone.
     */
    @Override
    public boolean consumeBackPress() {
        goToPreviousView();

        return true;
    }

    @Override
    public void onBackPressed() {
        // Clears the social sign-up done flag and sets RESULT_BACK_PRESSED before calling super,
        // so the code is already in place if super finishes the activity.
        AppPreferences.setSocialSignUpDone(getApplicationContext(), false);

        setResult(RESULT_BACK_PRESSED);
        super.onBackPressed();
    }
}
