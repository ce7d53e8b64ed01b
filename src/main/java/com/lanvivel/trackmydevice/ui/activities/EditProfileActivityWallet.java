/*
 * Shows the stored user profile for editing and sends the changes to the server. The mobile number
 * changes through a separate validation screen, gender through a custom dialog, the birth date
 * through a date picker, and the photo through camera or gallery followed by a crop step. Child
 * screens report back through onActivityResult (request code 11, requestPickImage, requestCamera
 * and the crop library's code), and SignUpService reports the server outcome through the
 * SignUpValidationCallBacks methods. A session-expired error clears the sign-up flags and opens
 * the splash screen, either at once or after the wallet disconnects. In the second case the static
 * profileReset flag tells the bus subscriber onUnpairWallet to finish that navigation.
 */
package com.lanvivel.trackmydevice.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.commonsplash.TrackMyDeviceSplashActivity;
import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.phonevalid.ui.PhoneValidationActivityWallet;
import lanvivel.commons.social.SocialUtils;
import lanvivel.commons.social.server.SignUpPayLoad;
import lanvivel.commons.social.server.SignUpResponse;
import lanvivel.commons.social.server.SignUpService;
import lanvivel.commons.social.server.SignUpType;
import lanvivel.commons.social.server.SignUpValidationCallBacks;

import com.lanvivel.trackmydevice.model.BluetoothDisconnectionEvent;
import com.coveiot.android.titanwallet.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import unnamed.AnalyticsAction;
import unnamed.ApiClient;
import unnamed.AppPreferenceKey;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BusProvider;
import android.support.v4.content.ContextCompat;
import unnamed.EventParamsBuilder;
import unnamed.ImageLoader;
import com.google.gson.Gson;
import android.support.v4.app.ActivityCompat;
import unnamed.Prefs;
import unnamed.ScreenName;
import com.squareup.otto.Subscribe;
import unnamed.UiEvent;
import unnamed.ViewId;
import unnamed.WalletConnectionState;

/**
 * The activity is its own date-set listener, its own click listener for the camera icon and save
 * button, and the callback target passed to SignUpService.
 */
public class EditProfileActivityWallet extends CloveBaseActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener, SignUpValidationCallBacks {

    /**
     * Set to true only in the session-expired branch while a wallet is connected, and cleared in
     * onUnpairWallet. Disconnection events that arrive while it is false are ignored. Being
     * static, it is shared by every instance of this screen.
     */
    public static boolean profileReset;
    /**
     * Created only in the session-expired branch that disconnects the wallet, and dismissed by
     * onUnpairWallet when the disconnection event arrives.
     */
    private ProgressDialog waitDialog;
    /**
     * These are compile-time constants, so they can be case labels in onActivityResult, where they
     * share one switch with 11 and the crop library's code. requestCamera also serves as the
     * permission request code.
     */
    private final int requestPickImage = 0;
    private final int requestCamera = 1;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private ImageView profileImageView, cameraIcon;
    private EditText nameEditText, mobileEditText, genderEditText, birthdayEditText, emailEditText;
    /**
     * Holds this activity as the Context for anonymous listeners and dialogs. It must be assigned
     * before any init method that uses it.
     */
    private EditProfileActivityWallet activity;
    private ProgressDialog progressDialog;
    private Button saveButton;
    /**
     * Seeded with today's date in onCreate and overwritten by onDateSet, so the picker reopens on
     * the last chosen date. month is zero-based, as with Calendar and DatePicker.
     */
    private int year, month, day;
    /**
     * Only dpUrl has an initial value. The rest stay null when no user data is stored. dpUrl
     * receives getDpUrl() and is used as the profile image URL; socialMediaDetails and
     * cloveDeviceBleId carry the social media details and the clove device BLE id.
     */
    private String displayDate, dateOfBirth, userName, userMobile, gender, userEmail, cloveDeviceBleId, socialMediaDetails, dpUrl = "";
    /**
     * Loaded from resources in loadUserData. After a dialog choice, gender holds one of these two
     * labels rather than a code.
     */
    private String maleLabel, femaleLabel;
    /**
     * Set only after a successful crop. imageFile is the crop output that SignUpService uploads,
     * and it stays null if no photo was picked.
     */
    private String imagePath;
    private File imageFile;
    /**
     * Filled only on Android M and later in checkCameraPermission, which is why
     * onRequestPermissionsResult returns early when it is null.
     */
    private String[] permissions;

    /**
     * Taken from the stored user data and passed with the payload to SignUpService.
     */
    private String accountId;
    private SignUpType signUpType;
    /**
     * loadUserData sets isEditMode to true, so the payload always sends "1". imageChanged becomes
     * true only after a cropped image has been written, and it gates saving the picture path
     * locally.
     */
    private boolean isEditMode, imageChanged;
    private final String screenName = getClass().getSimpleName();

    /**
     * This name is used with openFileOutput, so the compressed copy lives in the app's private
     * files directory.
     */
    private final String profileImageFileName = "_profile_img.jpg";


    @Override
    public String getScreenName() {
        return ScreenName.edit_user_profile_screen.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initToolbar and initViews, because both look up views by
        // id.
        setContentView(R.layout.activity_edit_profile);

        // The order matters. initViews must run before loadUserData, which writes into the views
        // and gives the gender labels their values.
        activity = this;
        initToolbar();
        initViews();
        loadUserData();
        // The picker defaults to today and not to the stored birth date.
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means onUnpairWallet receives bus
        // events only while the screen is started.
        BusProvider.getInstance().getBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().getBus().unregister(this);
    }

    /**
     * method to initialise and set title in toolbar
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.edit_profile_toolbar);
        // The title TextView is looked up inside the toolbar rather than in the whole layout.
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.title_toolbar);
        titleTextView.setTextColor(ContextCompat.getColor(this, R.color.wallet_black));
        titleTextView.setText(getResources().getString(lanvivel.commons.R.string.edit_profile));
        titleTextView.setVisibility(View.VISIBLE);
        ImageView poweredByImageView = (ImageView) findViewById(R.id.poweredByImageView);
        poweredByImageView.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(false);
        // This turns on the up arrow. The navigation listener below logs the tap and then routes
        // it to onBackPressed.
        configureActionBar();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(ScreenName.edit_user_profile_screen.toString())
                        .setUiElementName(ViewId.top_back_button.toString())
                        .setDescription(UiEvent.open_main_home_dashboard_screen.toString()));

                EditProfileActivityWallet.this.onBackPressed();
            }
        });
    }


    /**
     * Does nothing when no support action bar exists.
     */
    public void configureActionBar() {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * method to initalise the views declared
     */
    private void initViews() {
        profileImageView = (ImageView) findViewById(R.id.profilePicImageView);
        nameEditText = (EditText) findViewById(R.id.nameEditText);
        mobileEditText = (EditText) findViewById(R.id.mobileNoEditText);
        // Turning off touch focus makes a tap open the change-number dialog instead of the
        // keyboard. The number can then change only through the validation screen's result
        // (request code 11).
        mobileEditText.setFocusableInTouchMode(false);
        mobileEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeNumberDialog();
            }
        });
        genderEditText = (EditText) findViewById(R.id.genderEditText);
        genderEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(ScreenName.edit_user_profile_screen.toString())
                        .setUiElementName(ViewId.gender.toString())
                        .setDescription(UiEvent.open_gender_select_dialog.toString()));

                showGenderDialog();

            }
        });
        birthdayEditText = (EditText) findViewById(R.id.birthdayEditText);
        // As with the mobile field, a tap opens the date picker instead of the keyboard.
        birthdayEditText.setFocusableInTouchMode(false);
        birthdayEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(ScreenName.edit_user_profile_screen.toString())
                        .setUiElementName(ViewId.dob.toString())
                        .setDescription(UiEvent.open_date_selector.toString()));

                showDatePicker();
            }
        });
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        cameraIcon =  (ImageView) findViewById(R.id.cameraIconImageView);
        cameraIcon.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);
        // One progress dialog is created here and reused by showProgress and both sign-up
        // callbacks.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait_string));
    }
    /**
     * The dialog cannot be dismissed by tapping outside it. Yes launches
     * PhoneValidationActivityWallet with the modify-number extra under request code 11, and No
     * only closes the dialog.
     */
    private void showChangeNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getResources().getString(R.string.change_number_message));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent=new Intent(activity,PhoneValidationActivityWallet.class);
                        intent.putExtra("is-modify-phone-number-scenario-key",true);
                        startActivityForResult(intent,11);
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        // The dialog is not shown once the activity is finishing, since adding a window to a
        // finishing activity can fail.
        if (activity.isFinishing()) return;
        builder.show();
    }
    /**
     * Method to show gender selection Dialog
     */
    private void showGenderDialog() {
        // A choice takes effect immediately. It updates the gender field, the text box and the
        // stored gender preference even if the user never presses save.
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
        View dialogView = View.inflate(activity, lanvivel.commons.R.layout.gender_layout, null);
        final ImageView maleImageView = (ImageView) dialogView.findViewById(R.id.maleImageView);
        final ImageView femaleImageView = (ImageView) dialogView.findViewById(R.id.femaleImageView);
        final TextView maleTextView = (TextView) dialogView.findViewById(R.id.maleTextView);
        final TextView femaleTextView = (TextView) dialogView.findViewById(R.id.femaleTextView);

        // A stored "M" and the localized male label both count as male. Any other value, or none,
        // highlights female.
        if ("M".equalsIgnoreCase(gender) || maleLabel.equalsIgnoreCase(gender)) {
            maleImageView.setImageResource(R.drawable.gender_male_solid);
            femaleImageView.setImageResource(R.drawable.gender_female_hollow);
            maleTextView.setTextColor(ContextCompat.getColor(activity, R.color.wallet_dark_blue));
            femaleTextView.setTextColor(ContextCompat.getColor(activity, R.color.wallet_grey_1));
        } else {
            maleImageView.setImageResource(R.drawable.gender_male_hollow);
            femaleImageView.setImageResource(R.drawable.gender_female_solid);
            maleTextView.setTextColor(ContextCompat.getColor(activity, R.color.wallet_grey_1));
            femaleTextView.setTextColor(ContextCompat.getColor(activity, R.color.wallet_dark_blue));
        }

        mBuilder.setView(dialogView);
        // show() returns the dialog, which is kept in a final local so the image click listeners
        // can dismiss it.
        final AlertDialog alert = mBuilder.show();

        AppUtils.logEvent(AnalyticsAction.kh_open.toString(), EventParamsBuilder.create()
                .setScreenName(ScreenName.gender_dialog.toString())
                .setParentScreenName(ScreenName.edit_user_profile_screen.toString()));


        maleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                // Storing the localized label rather than "M" keeps the first check in this method
                // true the next time the dialog opens.
                gender = maleLabel;
                genderEditText.setText(maleLabel);
                AppPreferences.saveUserGender(activity, maleLabel);
                maleImageView.setImageResource(R.drawable.gender_male_solid);
                femaleImageView.setImageResource(R.drawable.gender_female_hollow);
                maleTextView.setTextColor(ContextCompat.getColor(activity, R.color.wallet_dark_blue));
                femaleTextView.setTextColor(ContextCompat.getColor(activity, R.color.wallet_grey_1));
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(ScreenName.gender_dialog.toString())
                        .setUiElementName(ViewId.male.toString())
                        .setDescription(UiEvent.choose_gender.toString()));
            }
        });
        femaleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                gender = femaleLabel;
                genderEditText.setText(femaleLabel);
                AppPreferences.saveUserGender(activity, femaleLabel);
                maleImageView.setImageResource(R.drawable.gender_male_hollow);
                femaleImageView.setImageResource(R.drawable.gender_female_solid);
                maleTextView.setTextColor(ContextCompat.getColor(activity, R.color.wallet_grey_1));
                femaleTextView.setTextColor(ContextCompat.getColor(activity, R.color.wallet_dark_blue));
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(ScreenName.gender_dialog.toString())
                        .setUiElementName(ViewId.female.toString())
                        .setDescription(UiEvent.choose_gender.toString()));
            }
        });
    }

    /**
     * to load the user offline data
     */
    private void loadUserData() {
        // If no user data is stored, every profile field stays null, the text boxes stay empty and
        // dpUrl keeps its empty initial value.
        UserDataModel userDataModel = AppPreferences.getUserData(getApplicationContext());
        String dob = "";
        if (userDataModel != null) {
            userName = userDataModel.getName();
            userMobile = userDataModel.getMobileNumber();
            gender = userDataModel.getGender();
            // Falls back to the separately saved gender preference when the model has no gender.
            if (gender == null) {
                gender = AppPreferences.getUserGender(activity);
            }
            dateOfBirth = userDataModel.getBirthDate();

            // If the conversion throws, dob stays empty, so the birthday box is blank and
            // validateInputs blocks saving until a date is picked. dateOfBirth still keeps the raw
            // stored value.
            try {
                dob = AppUtils.convertDateFormat(dateOfBirth);
            } catch (Exception e) {
                e.printStackTrace();
            }
            userEmail = userDataModel.getEmailId();
            socialMediaDetails = userDataModel.getSocialMediaDetails();
            accountId = userDataModel.getId();
            cloveDeviceBleId = userDataModel.getCloveDeviceBleId();
            dpUrl = userDataModel.getDpUrl();
        }

        // The service type is fixed to EDIT_PROFILE, because this screen only edits an existing
        // account.
        signUpType = SignUpType.EDIT_PROFILE;
        isEditMode = true;
        ImageLoader.loadImage(activity, profileImageView, dpUrl);
        // The labels must be loaded before the gender mapping below. For example, a stored "F"
        // matches neither "M" nor the male label, so the female label is shown.
        maleLabel = getResources().getString(R.string.string_male);
        femaleLabel = getResources().getString(R.string.string_female);
        nameEditText.setText(userName);
        mobileEditText.setText(userMobile);
        if (!AppUtils.isNullOrEmpty(gender)) {
            // "M" or a case-insensitive match with the male label shows male. Every other
            // non-empty value shows the female label.
            genderEditText.setText(gender.equalsIgnoreCase("M") || gender.equalsIgnoreCase(maleLabel) ? maleLabel : femaleLabel);
        }
        birthdayEditText.setText(dob);
        emailEditText.setText(userEmail);
    }

    @Override
    public void onClick(View view) {
        // Only the camera icon and the save button register this activity as their click listener.
        switch (view.getId()) {

            case R.id.cameraIconImageView:
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(ScreenName.edit_user_profile_screen.toString())
                        .setUiElementName(ViewId.camera_icon.toString())
                        .setDescription(UiEvent.open_photo_selection_dialog.toString()));

                showPhotoSelectionDialog();
                break;
            case R.id.saveButton:
                // Save runs validation, then a network check, then submitProfile. Without a
                // network nothing is saved, not even locally, because the local save happens
                // inside submitProfile.
                if (validateInputs()) {
                    String uIdString = (nameEditText.getText().toString() + "," + emailEditText.getText().toString() + "," +
                            genderEditText.getText().toString() + "," + dateOfBirth);

                    if (AppUtils.isNetworkAvailable(activity)) {
                        submitProfile();
                    } else {
                        makeToast(activity, getString(R.string.checkyourinternet), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;

        }
    }

    /*
     * method to validate all the user inputs
     */
    private boolean validateInputs() {
        // Checks run in a fixed order (name, gender, birthday, email) and stop at the first
        // failure, so only one toast appears. For gender and birthday, performClick reopens the
        // matching dialog and logs the tap.
        if (AppUtils.isNullOrEmpty(nameEditText.getText().toString().trim())) {
            makeToast(activity, getResources().getString(R.string.string_empty_name), Toast.LENGTH_SHORT).show();
            nameEditText.requestFocus();
            return false;
        } else if (AppUtils.isNullOrEmpty(gender)) {
            makeToast(activity, getResources().getString(R.string.string_empty_gender), Toast.LENGTH_SHORT).show();
            genderEditText.performClick();
            return false;
        } else if (AppUtils.isNullOrEmpty(birthdayEditText.getText().toString())) {
            makeToast(activity, getResources().getString(R.string.string_empty_dob), Toast.LENGTH_SHORT).show();
            birthdayEditText.performClick();
            return false;
        } else if (!AppUtils.isValidEmail(emailEditText.getText().toString().trim())) {
            makeToast(activity, getResources().getString(R.string.string_valid_email), Toast.LENGTH_SHORT).show();
            emailEditText.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * The handler finds the tapped entry by comparing its text with the same string resources used
     * to build the list.
     */
    public void showPhotoSelectionDialog() {
        final CharSequence[] items = {getResources().getString(R.string.take_photo),
                getResources().getString(R.string.choose_from_library),
                getResources().getString(R.string.cancel_caps_off)};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.add_photo));

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.take_photo))) {

                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                            .setScreenName(ScreenName.photo_selection_dialog.toString())
                            .setUiElementName(ViewId.take_photo_button.toString())
                            .setDescription(UiEvent.open_camera.toString())
                            .setParentScreenName(ScreenName.edit_user_profile_screen.toString()));
                    checkCameraPermission();

                } else if (items[item].equals(getResources().getString(R.string.choose_from_library))) {

                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                            .setScreenName(ScreenName.photo_selection_dialog.toString())
                            .setUiElementName(ViewId.choose_photo_from_gallery_button.toString())
                            .setDescription(UiEvent.open_gallery.toString())
                            .setParentScreenName(ScreenName.edit_user_profile_screen.toString()));

                    // The gallery result comes back under requestPickImage and is then sent to the
                    // crop screen.
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    pickPhoto.setType("image/*");
                    startActivityForResult(pickPhoto, requestPickImage);
                    dialog.dismiss();

                } else if (items[item].equals(getResources().getString(R.string.cancel_caps_off))) {
                    dialog.dismiss();

                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                            .setScreenName(ScreenName.photo_selection_dialog.toString())
                            .setUiElementName(ViewId.cancel_button.toString())
                            .setDescription(UiEvent.close_photo_selection_dialog.toString())
                            .setParentScreenName(ScreenName.edit_user_profile_screen.toString()));
                }
            }
        });
        builder.show();

        AppUtils.logEvent(AnalyticsAction.kh_open.toString(), EventParamsBuilder.create()
                .setScreenName(ScreenName.photo_selection_dialog.toString()));
    }

    /**
     * On M and later, the camera is launched only once WRITE_EXTERNAL_STORAGE is granted.
     * Otherwise the permission is requested under requestCamera, and onRequestPermissionsResult
     * launches the camera when it is granted. Below M, permissions are granted at install time, so
     * the camera starts directly.
     */
    public void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            boolean isPermissionGranted = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            if (!isPermissionGranted) {
                requestPermissions(permissions, requestCamera);
            } else {
                launchCamera();
            }
        } else {
            launchCamera();
        }
    }

    /**
     * Needs either a back or a front camera feature, and otherwise shows an error toast. The
     * camera writes to the file from SocialUtils.getPhotoFile.
     */
    private void launchCamera() {
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri photoURI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoURI = FileProvider.getUriForFile(activity, getString(R.string.file_provider_authority), SocialUtils.getPhotoFile(activity));
            } else {
                photoURI = Uri.fromFile(SocialUtils.getPhotoFile(activity));
            }
            // With EXTRA_OUTPUT set, the full image goes to that file and the returned intent may
            // carry no data. That is why the requestCamera result rebuilds the URI from the same
            // file.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(cameraIntent, requestCamera);
        } else {
            CloveBaseActivity.makeToastFromResource(activity, R.string.social_camera_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The grant counts only if the first returned permission matches the one requested. On a
     * denial where the system will no longer show a rationale, a dialog offers to open this app's
     * settings page.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case requestCamera: {
                // The array is null when no request was made from checkCameraPermission, so there
                // is nothing to compare.
                if (this.permissions == null) return;
                if (permissions.length > 0 && permissions[0].equals(this.permissions[0]) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, this.permissions[0])) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
                        builder.setCancelable(true);
                        builder.setTitle(getResources().getString(R.string.permission_ext_storage_title));
                        builder.setMessage(getResources().getString(R.string.permission_ext_storage_message));
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        builder.create().show();

                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 11:
                // The phone validation screen returns the new number in the "MobileNo" extra. The
                // server payload in submitProfile and saveProfileLocally both take this field.
                if(resultCode==RESULT_OK && data!=null){
                    String mobile=data.getStringExtra("MobileNo");
                    mobileEditText.setText(mobile);
                }
                break;
            case requestPickImage:
                // Crops to a 4:3 frame at a requested size of 280 by 210 dp converted to pixels, a
                // size that is itself 4:3. Any exception is caught and ignored, so the current
                // image stays as it was.
                if (data != null) {
                    if (resultCode == RESULT_OK) {
                        try {
                            Uri pickedImage = data.getData();
                            CropImage.activity(pickedImage)
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setAspectRatio(4, 3)
                                    .setRequestedSize(AppUtils.dpToPixels(activity, 280), AppUtils.dpToPixels(activity, 210))
                                    .start(activity);
                        } catch (Exception ex) {

                        }
                    }
                }
                break;
            case requestCamera:
                // The data intent is not read. The URI is rebuilt from the camera's output file
                // and passed to the same 4:3 crop.
                if (resultCode == RESULT_OK) {
                    Uri cameraImageUri = Uri.fromFile(SocialUtils.getPhotoFile(activity.getApplicationContext()));
                    CropImage.activity(cameraImageUri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setRequestedSize(AppUtils.dpToPixels(activity, 280), AppUtils.dpToPixels(activity, 210))
                            .setAspectRatio(4, 3)
                            .start(activity);
                }
                break;
            // On success, the cropped file is decoded and written as a JPEG at quality 70 to the
            // private profileImageFileName. The view is then refreshed and imageChanged is set.
            // imageFile stays pointed at the crop output, which is the file uploaded.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    try {
                        imagePath = result.getUri().getPath();
                        imageFile = new File(imagePath);
                        Bitmap bitmap = SocialUtils.decodeBitmap(imageFile);
                        FileOutputStream fileOutputStream = activity.openFileOutput(profileImageFileName, activity.MODE_PRIVATE);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        updateProfileImage();
                        byte[] photoAsBytes = stream.toByteArray();
                        imageChanged = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        imageChanged = false;
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    result.getError();
                    imageChanged = false;
                }
                break;

        }
    }

    /**
     * update the profile image based on the selected/captured photo after successfully cropped
     */
    private void updateProfileImage() {
        // Shows the local cropped file right away, before any upload.
        if (profileImageView != null)
            ImageLoader.loadImageFile(activity, profileImageView, imageFile);

    }

    /**
     * method to show Date picker dialog
     */
    private void showDatePicker() {
        // The activity is both the context and the date-set listener. The picker opens on the
        // stored year, month and day, and future dates cannot be chosen because the maximum is
        // now.
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, activity, year, month, day);
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.getDatePicker().setMinDate(-2209008600000L);
        datePickerDialog.show();

        // Cancelling only logs analytics and leaves the birth date unchanged.
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(ScreenName.date_selector.toString())
                        .setUiElementName(ViewId.cancel_button.toString())
                        .setDescription(UiEvent.cancelled.toString()));
            }
        });
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The chosen date is kept so the next picker opens on it.
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;

        // For example, picking 5 March 1990 gives monthOfYear 2, so the box shows "5/3/1990". The
        // value from AppUtils.formatDate is what gets stored in preferences right away and later
        // sent to the server.
        displayDate = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
        dateOfBirth = AppUtils.formatDate(year, monthOfYear, dayOfMonth);
        AppPreferences.saveUserDob(activity, dateOfBirth);
        birthdayEditText.setText(displayDate);
        // Moves focus on to the email box, the next field the user would fill in.
        emailEditText.requestFocus();
        AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                .setScreenName(ScreenName.date_selector.toString())
                .setUiElementName(ViewId.ok_button.toString())
                .setDescription(dateOfBirth));
    }

    @Override
    public void showProgress(boolean isLoading) {
        if (isLoading) {
            progressDialog.show();
        } else {
            if (progressDialog == null || !progressDialog.isShowing() || activity.isFinishing()) return;
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSignUpSuccess(SignUpType signUpActionType, SignUpResponse signUpResponse) {
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing())
            progressDialog.dismiss();
        makeToast(activity, getResources().getString(lanvivel.commons.R.string.update_success), Toast.LENGTH_SHORT).show();
        AppPreferences.saveUserData(this, signUpResponse.getUserData());
        ApiClient.reset();
    }

    @Override
    public void onSignUpError(SignUpType signUpActionType, String error) {
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing())
            progressDialog.dismiss();

        if (AppUtils.isNullOrEmpty(error)) {
            makeToast(this, getResources().getString(R.string.social_generic_error), Toast.LENGTH_SHORT).show();
        } else {
            if (error.equalsIgnoreCase(getString(R.string.session_expired))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(lanvivel.commons.R.string.session_expired_title));
                builder.setMessage(getString(lanvivel.commons.R.string.session_expired_message));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (!EditProfileActivityWallet.this.activity.isFinishing())
                            dialogInterface.dismiss();
                        // When the wallet is connected, the flags are cleared and a disconnect
                        // is requested. Navigation then waits for the BluetoothDisconnectionEvent
                        // handled in onUnpairWallet.
                        if (MainActivity.bleService != null && MainActivity.bleService.getConnectionState() != WalletConnectionState.ConnectionState.DISCONNECTED) {
                            waitDialog = new ProgressDialog(activity);
                            waitDialog.setMessage(getString(R.string.please_wait_string));
                            waitDialog.show();
                            // The flags are cleared before the disconnect so that the splash
                            // screen opened from onUnpairWallet starts from a signed-out state.
                            AppPreferences.setSignUpDone(activity, false);
                            AppPreferences.setBtPairingDone(activity, false);
                            AppPreferences.setSocialSignUpDone(activity, false);
                            profileReset = true;
                            MainActivity.bleService.disconnect();

                        } else {
                            // With no connected wallet, nothing will post a disconnection event, so the
                            // flags are cleared and the splash screen opens immediately.
                            AppPreferences.setSignUpDone(activity, false);
                            AppPreferences.setBtPairingDone(activity, false);
                            AppPreferences.setSocialSignUpDone(activity, false);

                            // Opens the splash screen, broadcasts "FINISH_ACTIVITY" and finishes
                            // this screen, the same steps onUnpairWallet runs.
                            Intent intent = new Intent(activity, TrackMyDeviceSplashActivity.class);
                            startActivity(intent);
                            sendBroadcast(new Intent("FINISH_ACTIVITY"));
                            finish();
                        }
                    }
                });
                if (!activity.isFinishing())
                    builder.show();
            }
        }
    }

    /**
     * An Otto subscriber that acts only after a session-expired disconnect. It cancels every
     * notification from this app and clears profileReset before navigating, so later
     * disconnections are ignored.
     */
    @Subscribe
    public void onUnpairWallet(BluetoothDisconnectionEvent event) {
        if (!profileReset) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancelAll();

        profileReset = false;
        if (waitDialog != null && waitDialog.isShowing() && !activity.isFinishing()) {
            waitDialog.dismiss();
        }
        Intent intent = new Intent(activity, TrackMyDeviceSplashActivity.class);
        startActivity(intent);
        sendBroadcast(new Intent("FINISH_ACTIVITY"));
        finish();
    }

    /**
     * method to update the user data offline and send it to the server
     */
    private void submitProfile() {
        // Fields are saved locally before the request is sent, so they stay saved even if the
        // server call fails.
        saveProfileLocally();
        showProgress(true);

        SignUpPayLoad signUpPayLoad = new SignUpPayLoad();
        signUpPayLoad.setName(nameEditText.getText().toString());
        // The gender text is upper-cased, so the label "Male" would be sent as "MALE".
        signUpPayLoad.setGender(genderEditText.getText().toString().toUpperCase());
        signUpPayLoad.setBirthDate(dateOfBirth);
        signUpPayLoad.setEmailId(emailEditText.getText().toString());
        signUpPayLoad.setDeviceId(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        signUpPayLoad.setMobileNumber(mobileEditText.getText().toString());
        signUpPayLoad.setUserType("User");
        signUpPayLoad.setSocialMediaDetails(socialMediaDetails);
        signUpPayLoad.setEditProfile(isEditMode ? "1" : "0");
        // Sends an empty string when the device has no Bluetooth adapter or no BLE id is stored.
        signUpPayLoad.setBluetoothAddress(BluetoothAdapter.getDefaultAdapter() != null ? BluetoothAdapter.getDefaultAdapter().getAddress() : "");
        signUpPayLoad.setCloveDeviceBleId(cloveDeviceBleId == null ? "" : cloveDeviceBleId);

        // Defaults to an empty string when no FCM registration id has been saved.
        String regId = Prefs.getString(activity, AppPreferenceKey.FCM_REGISTRATION_ID, "");
        signUpPayLoad.setFcmRegistrationId(regId);

        // The payload goes to the service as JSON built by Gson, together with accountId,
        // imageFile (which may be null) and this activity as the callback.
        SignUpService service = new SignUpService(activity, signUpType, new Gson().toJson(signUpPayLoad), accountId, imageFile, this);
        service.execute();
    }

    /**
     * save user profile details offline locally in app
     */
    private void saveProfileLocally() {

        // Each field is saved twice: as its own preference and, below, inside the stored
        // UserDataModel.
        AppPreferences.saveUserProfileName(activity, nameEditText.getText().toString());
        AppPreferences.saveUserPhoneNo(activity, mobileEditText.getText().toString());
        AppPreferences.saveUserGender(activity, genderEditText.getText().toString());
        AppPreferences.saveUserDob(activity, dateOfBirth);
        AppPreferences.saveUserEmail(activity, emailEditText.getText().toString());

        // The path is the cropped file, not the private compressed copy.
        if (imageChanged) //ensure its a profile image changed
            AppPreferences.saveUserSocialProfilePicFilePath(activity, imageFile.getAbsolutePath());

        // The stored model is read back and only the five edited fields are changed on it before
        // it is saved again.
        UserDataModel userDataModel = AppPreferences.getUserData(activity);

        userDataModel.setName(nameEditText.getText().toString());
        userDataModel.setMobileNumber(mobileEditText.getText().toString());
        userDataModel.setGender(genderEditText.getText().toString());
        userDataModel.setEmailId(emailEditText.getText().toString());
        userDataModel.setBirthDate(dateOfBirth);

        AppPreferences.saveUserData(activity, userDataModel);

        // Logging is wrapped in a try block so that an analytics failure cannot stop the save.
        try {
            AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                    .setScreenName(getScreenName())
                    .setUiElementName(ViewId.save_button.toString())
                    .setDescription(UiEvent.save_user_profile.toString())
                    .put(AnalyticsAction.kh_form_field_changed.toString(), (userDataModel.getName() + "," + userDataModel.getEmailId() + "," + userDataModel.getMobileNumber() + "," + userDataModel.getGender() + "," +
                            userDataModel.getBirthDate())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
