/*
 * Runs the profile-picture step of sign-up. It reads the flow flags from its arguments and the
 * stored profile details from preferences, and it can prefill the picture from a saved social
 * profile picture URL. The user can take a photo or pick one from the gallery, and the cropper
 * trims it to 4:3. An accepted picture is written as a JPEG into the app's private files under one
 * fixed name, and its path is kept in selFile and in preferences. Tapping Next plays an animation,
 * and when the animation ends the fragment builds a sign-up payload and hands it, together with
 * selFile, to SignUpService, with the host activity as callback.
 */
package lanvivel.commons.social.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;
import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.social.SocialUtils;
import lanvivel.commons.social.server.SignUpPayLoad;
import lanvivel.commons.social.server.SignUpService;
import lanvivel.commons.social.server.SignUpType;
import lanvivel.commons.social.server.SignUpValidationCallBacks;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import unnamed.AppPreferenceKey;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BaseToastFragment;
import unnamed.ImageLoader;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.google.gson.Gson;
import android.support.v4.app.ActivityCompat;
import unnamed.Prefs;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.content.ContextCompat;
import unnamed.AnalyticsAction;
import unnamed.EventParamsBuilder;
import unnamed.ScreenName;
import com.bumptech.glide.request.target.SimpleTarget;
import unnamed.UiEvent;
import unnamed.ViewId;

/**
 * One click listener serves both the Next button and the picker arrow, and onClick tells them
 * apart by view id.
 */
public class ProfilePictureFragment extends BaseToastFragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Request codes for the gallery and the camera. onActivityResult checks them only after it has
     * ruled out the cropper's own request code.
     */
    private final int ACTIVITY_SELECT_PHOTO = 0;
    private final int ACTIVITY_TAKE_PHOTO = 1;
    private final String TAG = getClass().getSimpleName();
    /**
     * The picture file sent with the sign-up request. It stays null until a download or a crop
     * sets it, and in that case SignUpService receives null.
     */
    private File selFile;
    private String filePath;

    private SignUpValidationCallBacks callBacks;
    /**
     * The host activity, set in onAttach. It is used as the Context almost everywhere, so every
     * method that reads it needs the fragment to be attached.
     */
    private ProfileActivityWallet context;
    /**
     * Holds the permissions asked for by the last takePhoto call, and onRequestPermissionsResult
     * compares the returned permission with its first entry.
     */
    private String[] requestPer;

    private String mParam1, mParam2, name, gender, dob, email, mobileNo, mExistingUserId, socialMediaID;
    private TextView pickFromGalleryLabelTextView;
    private ImageView pickFromGalleryArrowImageView, scaleUpImageView;
    private RelativeLayout rootLayout;
    private Button nextButton;
    private String userSocialProfilePicUrl;
    private ImageView profilePicImageView;
    private boolean mIsCloveUser, mIsExistingUser;
    private String mVerificationCode;
    private String mBleDeviceAddress;
    private SignUpType mSignupType;

    /**
     * Both the downloaded picture and the cropped picture are written to this one name in private
     * storage, so each write replaces the one before.
     */
    private final String profile_name = "_profile_img.jpg";

    public ProfilePictureFragment() {

    }

    public static ProfilePictureFragment newInstance() {
        return new ProfilePictureFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs an open event for this screen each time the fragment starts, including when the
        // user comes back to it.
        AppUtils.logEvent(AnalyticsAction.kh_open.toString(), EventParamsBuilder.create().setScreenName(getScreenName()));
    }

    public String getScreenName() {
        return ScreenName.profile_picture_screen.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_profile_picture, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews(view);
        // Needs context, so it relies on onAttach having already run.
        context.showBackButton();
    }

    private void initViews(View view) {
        profilePicImageView = view.findViewById(R.id.profilePicImageView);
        pickFromGalleryLabelTextView = view.findViewById(R.id.pickFromGalleryLabelTextView);
        rootLayout = view.findViewById(R.id.rootLayout);
        pickFromGalleryArrowImageView = view.findViewById(R.id.pickFromGalleryArrowImageView);
        pickFromGalleryArrowImageView.setOnClickListener(this);
        nextButton = view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);
        scaleUpImageView = view.findViewById(R.id.scaleUpImageView);
        // The arguments bundle is required, because reading from a null bundle on the next line
        // throws. Its keys must match the ones the host puts into it.
        Bundle bundle = getArguments();

        mIsCloveUser = bundle.getBoolean("is-clove-user", false);
        mVerificationCode = bundle.getString("phone-verification-code-key", "");
        mBleDeviceAddress = bundle.getString("ble-device-address", "");
        mIsExistingUser = bundle.getBoolean("is-existing-user-key", false);
        // A null type is passed unchanged to SignUpService if the key is missing.
        mSignupType = (SignUpType) bundle.getSerializable("CloveAppSignUpType");

        // When user data is stored, its id and picture URL are used and the URL is saved back to
        // preferences. Otherwise the URL saved earlier is read back from preferences.
        UserDataModel user = AppPreferences.getUserData(getActivity().getApplicationContext());
        if (user != null) {
            mExistingUserId = user.getId();
            userSocialProfilePicUrl = user.getDpUrl();
            AppPreferences.saveUserSocialProfilePicUrl(context, userSocialProfilePicUrl);
        } else {
            userSocialProfilePicUrl = AppPreferences.getUserSocialProfilePicUrl(context);
        }

        name = AppPreferences.getUserProfileName(context);
        gender = AppPreferences.getUserGender(context);
        dob = AppPreferences.getUserDob(context);
        email = AppPreferences.getUserEmail(context);
        mobileNo = AppPreferences.getUserPhoneNo(context);
        socialMediaID = AppPreferences.getUserSocialMediaId(context);

        // In email login mode Next starts disabled and greyed, and it is enabled again only when a
        // picture is shown. In other modes with a saved URL, that picture is downloaded in the
        // background.
        if (AppPreferences.getLoginMode(context).equalsIgnoreCase("sign_up_mode_email")) {
            nextButton.setEnabled(false);
            nextButton.setBackgroundResource(R.drawable.shape_rounded_disabled);
        } else if (!AppUtils.isNullOrEmpty(userSocialProfilePicUrl)) {
            // The callback runs whenever the download finishes, on a fragment that may have left
            // the screen by then.
            ImageLoader.loadBitmap(getActivity(), userSocialProfilePicUrl, new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    // Writes the downloaded picture as a quality-70 JPEG into private storage, so
                    // the request has a local file even when the user picks nothing.
                    // A fragment left before then is detached and has no activity to write with.
                    if (getActivity() == null) {
                        return;
                    }
                    String filepath = getActivity().getFilesDir() + "/" + profile_name;
                    try {
                        // openFileOutput in MODE_PRIVATE writes to getFilesDir() under
                        // profile_name, so the File built below points at exactly this output. Any
                        // earlier picture under that name is truncated.
                        FileOutputStream outputStream = getActivity().openFileOutput(profile_name, Context.MODE_PRIVATE);
                        ByteArrayOutputStream streamLow = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, streamLow);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                        outputStream.flush();
                        outputStream.close();

                        // From here on, submitSignUp uploads this private copy.
                        selFile = new File(getActivity().getFilesDir() + "/" + profile_name);

                        // Shows the bitmap clipped to a circle.
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                        roundedBitmapDrawable.setCircular(true);
                        profilePicImageView.setImageDrawable(roundedBitmapDrawable);
                        nextButton.setEnabled(true);
                        nextButton.setBackgroundResource(R.drawable.shape_rounded_dark_blue);
                        // Saves the absolute path so the picture file can be found later through
                        // preferences.
                        AppPreferences.saveUserSocialProfilePicFilePath(ProfilePictureFragment.this.context, selFile.getAbsolutePath());
                        profilePicImageView.setBackground(ContextCompat.getDrawable(ProfilePictureFragment.this.context,
                                R.drawable.shape_sky_blue_border));
                        // The 5-pixel padding keeps the bordered background visible around the
                        // picture.
                        profilePicImageView.setPadding(5, 5, 5, 5);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);
        // The host must be the wallet profile activity, and the cast happens before the callback
        // check below.
        context = (ProfileActivityWallet) activity;
        if (activity instanceof SignUpValidationCallBacks) {
            callBacks = (SignUpValidationCallBacks) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement SignUpValidationCallBacks");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void showPhotoSourceDialog() {
        // The click handler matches the chosen item by comparing text with these same strings, so
        // reordering the items does not change what each one does.
        final CharSequence[] items = {getResources().getString(R.string.take_photo), getResources().getString(R.string.choose_from_library),
                getResources().getString(R.string.cancel_caps_off)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.take_photo))) {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                            .setScreenName(ScreenName.photo_selection_dialog.toString())
                            .setUiElementName(ViewId.take_photo_button.toString())
                            .setDescription(UiEvent.open_camera.toString())
                            .setParentScreenName(ScreenName.profile_picture_screen.toString()));
                    takePhoto();
                } else if (items[item].equals(getResources().getString(R.string.choose_from_library))) {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                            .setScreenName(ScreenName.photo_selection_dialog.toString())
                            .setUiElementName(ViewId.choose_photo_from_gallery_button.toString())
                            .setDescription(UiEvent.open_gallery.toString())
                            .setParentScreenName(ScreenName.profile_picture_screen.toString()));
                    // Opens a picker for images in internal media storage. The result comes back
                    // under ACTIVITY_SELECT_PHOTO.
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, ACTIVITY_SELECT_PHOTO);
                    dialog.dismiss();
                } else if (items[item].equals(getResources().getString(R.string.cancel_caps_off))) {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                            .setScreenName(ScreenName.photo_selection_dialog.toString())
                            .setUiElementName(ViewId.cancel_button.toString())
                            .setDescription(UiEvent.close_photo_selection_dialog.toString())
                            .setParentScreenName(ScreenName.profile_picture_screen.toString()));
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    public void takePhoto() {
        // From API 23 on, write-storage permission is checked at runtime. If it is missing, it is
        // requested with code 1, and the camera then opens from onRequestPermissionsResult. Below
        // API 23 the camera opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPer = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

            int storagePermission = (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE));
            boolean writeStorageGranted = storagePermission == PackageManager.PERMISSION_GRANTED;
            if (!writeStorageGranted) {
                requestPermissions(requestPer, 1);
            } else {
                openCameraIntent();
            }
        } else {
            openCameraIntent();
        }
    }

    private void openCameraIntent() {
        PackageManager packageManager = getActivity().getPackageManager();

        // Either a back or a front camera is enough. With neither, a toast is shown and nothing
        // else happens.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // From API 24 on, file URIs cannot be handed to another app, so a FileProvider content
            // URI is used. Its authority string has to match the provider declared in the
            // manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri photoURI = FileProvider.getUriForFile(context, getString(R.string.file_provider_authority),
                        SocialUtils.getPhotoFile(context));
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(SocialUtils.getPhotoFile(getActivity())));
            }
            // The camera app writes into SocialUtils.getPhotoFile, and the ACTIVITY_TAKE_PHOTO
            // branch of onActivityResult reads that same file back.
            startActivityForResult(cameraIntent, ACTIVITY_TAKE_PHOTO);
        } else {
            CloveBaseActivity.makeToastFromResource(getActivity(), R.string.social_camera_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 is the one used in takePhoto.
            case 1:
                // Without a request made by this instance, there is no permission to compare
                // against.
                if (requestPer == null) {
                    break;
                }
                String permission = requestPer[0];
                if (permissions.length > 0 && permissions[0].equals(permission) &&
                        grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCameraIntent();
                } else {
                    // If the system still offers a rationale, the user has only declined this
                    // time, so nothing more is shown. Otherwise a dialog offers to open the app's
                    // settings page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
                        break;
                    }

                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
                    dialogBuilder.setCancelable(true);
                    dialogBuilder.setTitle(getResources().getString(R.string.permission_ext_storage_title));
                    dialogBuilder.setMessage(getResources().getString(R.string.permission_ext_storage_message));
                    dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package URI selects this app's details screen in Settings.
                            i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivity(i);
                        }
                    });

                    android.support.v7.app.AlertDialog appDialog = dialogBuilder.create();
                    appDialog.show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Crop results are checked first, because the cropper returns them under its own request
        // code.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The cropper's output URI carries a file path, which becomes selFile.
                    filePath = result.getUri().getPath();

                    selFile = new File(filePath);
                    // The cropped file is decoded and also written as a quality-70 JPEG copy to
                    // profile_name. selFile and the saved path still refer to the cropper's file.
                    Bitmap bitmap = SocialUtils.decodeBitmap(selFile);
                    FileOutputStream outputStream = getActivity().openFileOutput(profile_name, Context.MODE_PRIVATE);
                    ByteArrayOutputStream streamLow = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, streamLow);
                    outputStream.flush();
                    outputStream.close();
                    // Shows the picture and enables Next.
                    showProfilePicture(bitmap);

                    byte[] byteArrayLow = streamLow.toByteArray();
                    AppPreferences.saveUserSocialProfilePicFilePath(context, selFile.getAbsolutePath());
                    profilePicImageView.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_sky_blue_border));
                    profilePicImageView.setPadding(5, 5, 5, 5);
                } catch (Exception e) {
                    e.printStackTrace();
                    makeResourceToast(R.string.error_msg, Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        } else {
            switch (requestCode) {
                case ACTIVITY_SELECT_PHOTO:
                    if (data != null && resultCode == Activity.RESULT_OK) {
                        try {
                            // Passing this fragment to start() sends the crop result back to this
                            // fragment's onActivityResult. The requested size of 280 by 210 dp is
                            // itself 4:3, matching the aspect ratio.
                            CropImage.activity(data.getData())
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setAspectRatio(4, 3)
                                    .setRequestedSize(AppUtils.dpToPixels(getActivity(), 280),
                                            AppUtils.dpToPixels(getActivity(), 210))
                                    .start(getContext(), this);
                        } catch (Exception ex) {

                        }
                    }
                    break;
                case ACTIVITY_TAKE_PHOTO:
                    if (resultCode == Activity.RESULT_OK) {
                        // Reads the same file that openCameraIntent gave the camera as its output.
                        CropImage.activity(Uri.fromFile(SocialUtils.getPhotoFile(getActivity().getApplicationContext())))
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setRequestedSize(AppUtils.dpToPixels(getActivity(), 280),
                                        AppUtils.dpToPixels(getActivity(), 210))
                                .setAspectRatio(4, 3)
                                .start(getContext(), this);
                    }
                    break;
            }
        }
    }

    private void showProfilePicture(Bitmap bm) {
        if (profilePicImageView != null && bm != null) {
            // The view is loaded from selFile, not from bm, so bm only serves as the null check.
            ImageLoader.loadImageFile(context, profilePicImageView, selFile);
            nextButton.setBackgroundResource(R.drawable.shape_rounded_dark_blue);
            nextButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nextButton) {
            // Disabled at once so that a second tap cannot start another animation and a second
            // submission.
            nextButton.setEnabled(false);
            AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                    .setScreenName(ScreenName.profile_picture_screen.toString())
                    .setUiElementName(ViewId.next_button.toString())
                    .setDescription(UiEvent.open_wallet_pairing_screen.toString()));
            AppUtils.fadeIn(nextButton, 1.0f, 0f, 500);
            AppUtils.fadeIn(pickFromGalleryArrowImageView, 1.0f, 0f, 500);
            // This text view belongs to the activity's layout, not to this fragment's view.
            AppUtils.fadeIn(context.findViewById(R.id.profile_picTextView),
                    1.0f, 0f, 500);

            // Next, the picture's border stroke turns white. That cast needs the image view's
            // background to be a GradientDrawable, which comes from the bordered shape set when a
            // picture was shown, or from the layout.
            pickFromGalleryLabelTextView.setText(getResources().getString(R.string.you_are_all_set));
            pickFromGalleryLabelTextView.setTextColor(ContextCompat.getColor(context, R.color.white));

            ((GradientDrawable) profilePicImageView.getBackground()).
                    setStroke(2, ContextCompat.getColor(context, R.color.white));

            Animation scaleUpAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_up_wallet);
            scaleUpImageView.startAnimation(scaleUpAnimation);
            scaleUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rootLayout.setBackgroundColor(ContextCompat.
                            getColor(context, R.color.wallet_light_blue));
                    // Sign-up is sent only from here, so the request starts after the scale-up
                    // animation has finished.
                    submitSignUp();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else if (v.getId() == R.id.pickFromGalleryArrowImageView) {
            AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                    .setScreenName(ScreenName.profile_picture_screen.toString())
                    .setUiElementName(ViewId.camera_icon.toString())
                    .setDescription(UiEvent.open_photo_selection_dialog.toString()));
            showPhotoSourceDialog();
            // While the photo dialog is open, the root background turns white after 500 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rootLayout.setBackgroundColor(ContextCompat.
                            getColor(context, R.color.white));
                }
            }, 500);
        }
    }

    private void submitSignUp() {
        // Shows the host's progress overlay. The outcome is reported back through the same
        // callbacks passed to SignUpService.
        callBacks.showProgress(true);
        SignUpPayLoad payLoad = new SignUpPayLoad();
        payLoad.setName(name);
        // Gender is sent in upper case, and a null gender stays null.
        payLoad.setGender(gender != null ? gender.toUpperCase() : gender);
        payLoad.setEmailId(email);
        payLoad.setBirthDate(dob);
        // The device id is the platform's ANDROID_ID for this app and device.
        String deviceId = android.provider.Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        payLoad.setDeviceId(deviceId);
        payLoad.setMobileNumber(mobileNo);
        payLoad.setUserType("User");
        payLoad.setSocialMediaDetails(socialMediaID);
        // The flag is sent as the string "1" or "0".
        payLoad.setIsCloveUser(mIsCloveUser ? "1" : "0");
        // Sends an empty string when the device has no Bluetooth adapter.
        payLoad.setBluetoothAddress(BluetoothAdapter.getDefaultAdapter() != null ? BluetoothAdapter.getDefaultAdapter().getAddress() : "");
        // A null BLE address becomes an empty string.
        payLoad.setCloveDeviceBleId(mBleDeviceAddress == null ? "" : mBleDeviceAddress);
        payLoad.setVerificationCode(mVerificationCode);
        payLoad.setFcmRegistrationId(Prefs.getString(getActivity(), AppPreferenceKey.FCM_REGISTRATION_ID, ""));
        // The payload goes as Gson JSON, along with the existing user id (null if no user data was
        // stored) and the picture file.
        new SignUpService(getActivity(), mSignupType, new Gson().toJson(payLoad), mExistingUserId, selFile, callBacks).execute();
    }
}
