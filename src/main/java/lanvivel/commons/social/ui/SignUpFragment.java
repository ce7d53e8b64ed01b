/*
 * Runs a screen that either signs up a new user or edits an existing profile, chosen by the launch
 * arguments. From there the user signs in through Facebook or Google, or fills a manual name and
 * email form that is prefilled from stored user data when editing. A profile photo can come from
 * the picker, the stored profile picture URL or the social account image. The name and photo are
 * checked before a JSON payload is built and handed with the photo file to SignUpService. The
 * fields name, emailId, socialMediaID, mPhotoLoaded and selFile are filled by those paths and read
 * at submit time, and the host activity must implement SignUpValidationCallBacks.
 */
package lanvivel.commons.social.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import lanvivel.commons.R;
import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.social.server.SignUpEmailErrorTypes;
import lanvivel.commons.social.server.SignUpPayLoad;
import lanvivel.commons.social.server.SignUpService;
import lanvivel.commons.social.server.SignUpType;
import lanvivel.commons.social.server.SignUpValidationCallBacks;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import unnamed.AppPreferenceKey;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import com.bumptech.glide.request.RequestListener;
import unnamed.ImageLoader;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.animation.GlideAnimation;
import unnamed.IntentLauncher;
import com.google.gson.Gson;
import unnamed.Prefs;
import com.bumptech.glide.request.target.SimpleTarget;

public class SignUpFragment extends SocialLoginFragment implements OnClickListener  {

    private final String TAG = SignUpFragment.class.getSimpleName();
    private Button emailSignIn;
    private Button manualSignUp;
    private CheckBox signUpTerms;
    private ImageView faceBookSignIn;
    private ImageView googleSignIn;
    private ImageView signUpImageView;
    private ImageView signUpImageViewLarge;
    private ImageView editProfile;
    private EditText signUpName;
    private EditText signUpEmail;
    public LinearLayout mSocialSignupContainer;
    public LinearLayout mManualSignupContainer;
    /**
     * Filled either by onSignInResult or from the form in validateAndSignUp, and read by
     * submitSignUpRequest; socialMediaID is only ever set by a social sign-in result.
     */
    String name, socialMediaID, emailId, dob, gender;
    ImageView mGenderMaleIv, mGenderFemaleIv, mGenderWontDiscloseIv;
    private GenderOnClickListner mGenderOnClickListener;
    private SignUpValidationCallBacks callBacks;
    private boolean mIsCloveUser;
    /**
     * Both come from the launch arguments; the device address may later be filled from stored user
     * data when the argument is empty.
     */
    private String mVerificationCode, mBleDeviceAddress;
    private boolean mIsExistingUser;
    /**
     * Set only by populateExistingUser and passed to SignUpService, so it stays null for a
     * brand-new sign-up.
     */
    private String mExistingUserId;
    private Button mModifyPhoneNumberButton;
    /**
     * True when a usable photo exists without a fresh pick, from the stored profile URL or a saved
     * social image; validateAndSignUp accepts this in place of photo.
     */
    boolean mPhotoLoaded = false;
    /**
     * This default is replaced in onCreateView by the argument value, which is null if the
     * argument is absent.
     */
    SignUpType mSignupType = SignUpType.EDIT_PROFILE;

    public SignUpFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment must be created with an arguments bundle, since every read below is made on
        // it directly.
        Bundle args = getArguments();
        mIsCloveUser = args.getBoolean("is-clove-user", false);
        mVerificationCode = args.getString("phone-verification-code-key", "");
        mBleDeviceAddress = args.getString("ble-device-address", "");
        mIsExistingUser = args.getBoolean("is-existing-user-key", false);
        mSignupType = (SignUpType) args.getSerializable("CloveAppSignUpType");
        View signUpView = inflater.inflate(
                R.layout.fragment_sign_up, container, false);
        initViews(signUpView);
        return signUpView;
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // The hosting activity becomes the sink for progress, errors and the SignUpService
            // result; onClick and the sign-in overrides all call it.
            this.callBacks = (SignUpValidationCallBacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement the Interface");
        }
        super.onAttach(activity);
    }

    private void initViews(View v) {
        signUpEmail = (EditText) v.findViewById(R.id.sign_up_email);
        signUpName = (EditText) v.findViewById(R.id.sign_up_name);
        signUpImageView = (ImageView) v.findViewById(R.id.sign_in_camera);
        signUpImageView.setOnClickListener(this);
        signUpImageViewLarge = (ImageView) v.findViewById(R.id.sign_in_camera_imageview);
        signUpImageViewLarge.setOnClickListener(null);
        signUpImageViewLarge.setScaleType(ScaleType.FIT_CENTER);
        editProfile = (ImageView) v.findViewById(R.id.edit_profile_pic);
        // Forwards to the small camera view so its id reaches onClick and opens the photo picker,
        // even after that view has been hidden.
        editProfile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                signUpImageView.performClick();
            }
        });
        v.findViewById(R.id.sign_in_camera_option_rl).setOnClickListener(this);
        faceBookSignIn = (ImageView) v.findViewById(R.id.sign_in_fb_option);
        faceBookSignIn.setOnClickListener(this);
        googleSignIn = (ImageView) v
                .findViewById(R.id.sign_in_google_option);
        googleSignIn.setOnClickListener(this);
        emailSignIn = (Button) v.findViewById(R.id.sign_up_button);
        emailSignIn.setOnClickListener(this);

        manualSignUp = (Button) v.findViewById(R.id.btn_manual_signup);
        manualSignUp.setOnClickListener(this);
        mSocialSignupContainer = (LinearLayout) v.findViewById(R.id.social_signup_container);
        mManualSignupContainer = (LinearLayout) v.findViewById(R.id.manual_signup_container);
        gender = getResources().getString(R.string.gender_female);
        gender = "";
        mModifyPhoneNumberButton = (Button) v.findViewById(R.id.sign_up_modify_phone_number);
        mModifyPhoneNumberButton.setOnClickListener(this);
        // Edit mode shows the manual form straight away, with the stored phone number on a button
        // that leads to phone re-verification.
        if (mSignupType == SignUpType.EDIT_PROFILE) {
            mModifyPhoneNumberButton.setText(AppPreferences.getUserPhoneNo(getActivity()));
            mModifyPhoneNumberButton.setVisibility(View.VISIBLE);
            populateExistingUser();
            mSocialSignupContainer.setVisibility(View.GONE);
            mManualSignupContainer.setVisibility(View.VISIBLE);
            signUpImageView.setVisibility(View.GONE);
            emailSignIn.setText(getString(R.string.update_profile));
        } else if (mIsExistingUser) {
            mSignupType = SignUpType.EDIT_PROFILE;
            populateExistingUser();
            mSocialSignupContainer.setVisibility(View.GONE);
            mManualSignupContainer.setVisibility(View.VISIBLE);
            emailSignIn.setText(getString(R.string.update_profile));
            signUpImageView.setVisibility(View.GONE);
        }
    }

    private void populateExistingUser() {
        UserDataModel userDataModel = AppPreferences.getUserData(getActivity().getApplicationContext());
        if (userDataModel != null) {
            // A device address passed in the arguments wins; the stored one is used only when the
            // argument is null or empty.
            if (AppUtils.isNullOrEmpty(mBleDeviceAddress)) {
                mBleDeviceAddress = userDataModel.getCloveDeviceBleId();
            }
            mExistingUserId = userDataModel.getId();
            signUpName.setText(userDataModel.getName());
            signUpEmail.setText(userDataModel.getEmailId());
            // Returning false from both listener methods leaves Glide's normal display handling in
            // place; the flag records whether the stored picture can stand in for a new photo.
            ImageLoader.loadImage(getActivity(), signUpImageViewLarge, userDataModel.getDpUrl(), new RequestListener() {
                @Override
                public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                    mPhotoLoaded = false;
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                    mPhotoLoaded = true;
                    return false;
                }
            }, userDataModel.getProfilePictureName());
        }
    }

    private void validateAndSignUp() {
        // Checks run in order (missing name, whitespace-only name, no photo), and the first
        // failure reports through onSignInError, which also hides the progress shown by onClick.
        if (signUpName.getText() == null || AppUtils.isNullOrEmpty(signUpName.getText().toString())) {
            onSignInError(SignUpEmailErrorTypes.getErrorMessage(SignUpEmailErrorTypes.NOT_VALID_NAME));
            return;
        }

        try {
            String name = signUpName.getText().toString();
            // For example "   " becomes "" with length 0, so a name made only of spaces is
            // rejected like an empty one.
            String nameWithoutSpaces = name.replaceAll("\\s+","");
            if (nameWithoutSpaces.length() == 0) {
                onSignInError(SignUpEmailErrorTypes.getErrorMessage(SignUpEmailErrorTypes.NOT_VALID_NAME));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A photo picked this session or a previously loaded one (stored URL or saved social
        // image) is enough; with neither, sign-up stops here.
        if (photo == null && !mPhotoLoaded) {
            onSignInError(SignUpEmailErrorTypes.getErrorMessage(SignUpEmailErrorTypes.NO_IMAGE));
            return;
        }

        name = signUpName.getText().toString();
        emailId = signUpEmail.getText().toString();
        submitSignUpRequest();
    }

    @Override
    public void onClick(View v) {
        // Each branch matches one view id; social and submit branches show progress first and rely
        // on the result or error paths to hide it.
        int id = v.getId();
        if (id == R.id.sign_in_camera ||
                id == R.id.sign_in_camera_option_rl ||
                id == R.id.sign_in_camera_imageview) {
            showPhotoPickerDialog();
        }

        if (id == R.id.sign_in_fb_option) {
            callBacks.showProgress(true);
            signInWithFacebook();
        }

        if (id == R.id.sign_in_google_option) {
            callBacks.showProgress(true);
            // If Play services is unavailable or the sign-in call throws, the error path reports a
            // message and hides the progress shown just above.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                try {
                    signInWithGoogle();
                } catch (Exception e) {
                    onSignInError(getResources().getString(R.string.social_google_internal_error));
                }
            } else {
                onSignInError(getResources().getString(R.string.social_google_error));
            }
        }

        if (id == R.id.sign_up_button) {
            callBacks.showProgress(true);
            validateAndSignUp();
        }

        if (id == R.id.sign_up_modify_phone_number) {
            openPhoneVerification();
        }

        if (id == R.id.btn_manual_signup) {
            mManualSignupContainer.setVisibility(View.VISIBLE);
            mSocialSignupContainer.setVisibility(View.GONE);
        }

    }

    private void openPhoneVerification() {
        // The host activity is finished after starting the phone-number screen, so anything typed
        // on this form is dropped.
        IntentLauncher.startModifyPhoneNumber(getActivity());
        getActivity().finish();
    }

    @Override
    protected void onSignInResult(Bundle bundle, int status) {
        callBacks.showProgress(false);
        // A successful social sign-in switches to the manual form so the user can review the
        // prefilled name, email and picture; missing bundle keys give empty strings.
        mManualSignupContainer.setVisibility(View.VISIBLE);
        mSocialSignupContainer.setVisibility(View.GONE);
        name = bundle.getString("social_Name", "");
        dob = bundle.getString("social_birthDay", "");
        socialMediaID = bundle.getString("social_socialLink", "");
        gender = bundle.getString("social_gender", "");
        emailId = bundle.getString("social_email", "");
        String profileImageUrlString = bundle.getString("social_profileImage", "");

        // The bitmap is fetched separately from the on-screen image below so it can be saved as
        // the upload file; selFile and mPhotoLoaded change only once that write succeeds.
        ImageLoader.loadBitmap(getActivity(), profileImageUrlString, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                // Unlike the other getActivity() lookups in this method, this one runs later when
                // the bitmap arrives.
                // A fragment left before then is detached and has no activity to write with.
                if (getActivity() == null) {
                    return;
                }
                String filePath = getActivity().getFilesDir() + "/_profile_img.jpg";
                try {
                    // MODE_PRIVATE writes the app-private file, replacing any earlier copy, at
                    // JPEG quality 70.
                    FileOutputStream fs = getActivity().openFileOutput("_profile_img.jpg",
                            Context.MODE_PRIVATE);
                    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70,
                            bytearrayoutputstream);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fs);
                    fs.flush();
                    fs.close();

                    selFile = new File(getActivity().getFilesDir()
                            + "/_profile_img.jpg");
                    mPhotoLoaded = true;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        signUpImageView.setVisibility(View.GONE);
        signUpImageViewLarge.setScaleType(ScaleType.FIT_CENTER);
        // The URL is loaded again into the large view for display only; what is sent is the saved
        // file.
        ImageLoader.loadImage(getActivity(), signUpImageViewLarge, profileImageUrlString);
        signUpName.setText(name);
        signUpEmail.setText(emailId);
    }

    @Override
    protected void onSignInCancelled() {
        callBacks.showProgress(false);
        // A cancelled social sign-in is reported as a new-profile error with an empty message, and
        // any earlier photo flag is cleared.
        callBacks.onSignUpError(SignUpType.NEW_PROFILE, "");
        mPhotoLoaded = false;
    }

    @Override
    protected void onSignInError(String message) {
        callBacks.showProgress(false);
        // Errors are always reported as NEW_PROFILE, whatever mSignupType holds; message must not
        // be null because it is compared below.
        callBacks.onSignUpError(SignUpType.NEW_PROFILE, message);
        // Only an error whose text equals "Please Enter Name", ignoring case, keeps mPhotoLoaded;
        // every other error clears it, so a stored or social image no longer counts.
        if (!message.equalsIgnoreCase("Please Enter Name"))
            mPhotoLoaded = false;
    }

    @Override
    protected void onPhotoLoaded(Bitmap photo) {
        // The null checks let this run before the views exist; a null photo leaves the current
        // image in place.
        if (signUpImageViewLarge != null) {
            if (photo != null)
                signUpImageViewLarge.setImageBitmap(photo);
        }

        if (signUpImageView != null) {
            if (signUpImageView.getVisibility() == View.VISIBLE) {
                signUpImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This method is used to generate sign up request and triggers a network
     * request
     */
    private void submitSignUpRequest() {
        SignUpPayLoad payLoad = new SignUpPayLoad();
        payLoad.setName(name);
        payLoad.setEmailId(emailId);
        // The device identifier is the Android secure ANDROID_ID; the phone number and FCM token
        // come from preferences, defaulting to "".
        payLoad.setDeviceId(Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
        payLoad.setMobileNumber(Prefs.getString(getActivity(), AppPreferenceKey.USER_PHONE_NO, ""));
        payLoad.setUserType("User");
        payLoad.setSocialMediaDetails(socialMediaID);
        // The flag is sent as the string "1" or "0" rather than a boolean.
        payLoad.setIsCloveUser(mIsCloveUser ? "1" : "0");
        // This is the phone's own Bluetooth adapter address, or "" when the device has no adapter,
        // unlike the separate device BLE id on the next line.
        String bleAddress = BluetoothAdapter.getDefaultAdapter() != null ? BluetoothAdapter.getDefaultAdapter().getAddress() : "";
        payLoad.setBluetoothAddress(bleAddress);
        payLoad.setCloveDeviceBleId(mBleDeviceAddress == null ? "" : mBleDeviceAddress);
        payLoad.setVerificationCode(mVerificationCode);
        payLoad.setFcmRegistrationId(Prefs.getString(getActivity(), AppPreferenceKey.FCM_REGISTRATION_ID, ""));

        // mSignupType decides create versus update, mExistingUserId is null for new users, and
        // selFile is the photo file; callBacks receives the outcome.
        SignUpService signUpservice = new SignUpService(getActivity(), mSignupType,
                new Gson().toJson(payLoad), mExistingUserId, selFile, callBacks);

        signUpservice.execute();

    }

    private void updateGenderIcons() {
        String male = getResources().getString(R.string.gender_male);
        String female = getResources().getString(R.string.gender_female);
        String wontSay = getResources().getString(R.string.gender_wontsay);
        // A gender matching none of the three resource strings is replaced with "F" before the
        // icon checks, so an icon changes only when one of those strings equals the current value.
        if (!gender.equals(female) && !gender.equals(male) && !gender.equals(wontSay)) {
            gender = "F";
        }
        // Exactly one of the three icons gets the ticked radio image and the other two get the
        // plain box.
        if (gender.equals(female)) {
            mGenderMaleIv.setImageResource(R.drawable.tick_box);
            mGenderWontDiscloseIv.setImageResource(R.drawable.tick_box);
            mGenderFemaleIv.setImageResource(R.drawable.radio_button_with_tick);
        } else if (gender.equals(male)) {
            mGenderMaleIv.setImageResource(R.drawable.radio_button_with_tick);
            mGenderWontDiscloseIv.setImageResource(R.drawable.tick_box);
            mGenderFemaleIv.setImageResource(R.drawable.tick_box);
        } else if (gender.equals(wontSay)) {
            mGenderMaleIv.setImageResource(R.drawable.tick_box);
            mGenderWontDiscloseIv.setImageResource(R.drawable.radio_button_with_tick);

            mGenderFemaleIv.setImageResource(R.drawable.tick_box);

        }
    }

    class GenderOnClickListner implements OnClickListener {
        @Override
        public void onClick(View v) {
            String maleString = getResources().getString(R.string.gender_male);
            String femaleString = getResources().getString(R.string.gender_female);
            String wontSayString = getResources().getString(R.string.gender_wontsay);
            // The tapped view's id picks the gender string; an id outside the three leaves gender
            // unchanged before the icons are redrawn.
            if (v.getId() == R.id.sign_in_female_rb) {
                gender = femaleString;
            } else if (v.getId() == R.id.sign_in_male_rb) {
                gender = maleString;
            } else if (v.getId() == R.id.sign_in_wont_disclose_rb) {
                gender = wontSayString;
            }
            updateGenderIcons();
        }

    }

}
