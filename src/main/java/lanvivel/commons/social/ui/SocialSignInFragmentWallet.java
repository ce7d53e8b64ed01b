/*
 * Concrete sign-in screen with three buttons for Facebook, Google and email sign-up. On a social
 * result it writes the profile fields to AppPreferences, merges the non-empty ones into the saved
 * UserDataModel, downloads the profile picture in the background and finishes the host with
 * RESULT_OK. Cancel and error only set RESULT_CANCELED and leave the screen open. The email button
 * records the login mode and finishes with RESULT_OK carrying no profile data. All of these paths
 * use the host activity stored in onAttach.
 */
package lanvivel.commons.social.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import lanvivel.commons.R;
import lanvivel.commons.model.server.UserDataModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import unnamed.AnalyticsAction;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.EventParamsBuilder;
import unnamed.ImageLoader;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import unnamed.ScreenName;
import unnamed.UiEvent;
import unnamed.ViewId;

public class SocialSignInFragmentWallet extends SocialLoginFragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private final String TAG = getClass().getSimpleName();
    /**
     * Set in onAttach and used by every callback below, so they assume the fragment is attached.
     */
    private Activity context;
    private String mParam1;
    private String mParam2;
    private ImageView facebookImageView;
    private ImageView googlePlusImageView;
    private Button manualSignupButton;
    /**
     * Values of the last social sign-in, copied from the result Bundle.
     */
    private String name, dob, socialMediaID, gender, emailId, imageUrl;

    public static SocialSignInFragmentWallet newInstance() {
        return new SocialSignInFragmentWallet();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    protected void onSignInResult(Bundle data, int request_code) {
        // A missing key or a null value, such as a Google account with no email, becomes "", so
        // the preference writes below never store null.
        name = data.getString(BUNDLE_DISPLAY_NAME, "");
        dob = data.getString(BUNDLE_SOCIAL_BIRTHDAY, "");
        socialMediaID = data.getString(BUNDLE_SOCIAL_LINK, "");
        gender = data.getString(BUNDLE_SOCIAL_GENDER, "");
        emailId = data.getString(BUNDLE_SOCIAL_EMAIL, "");
        imageUrl = data.getString(BUNDLE_PROFILE_IMAGE, "");
        String userData = "Name: " + name + " Gender: " + gender + ", Email: " + emailId;
        // Logs the name, gender and email to analytics. Any request code other than GOOGLE_SIGN_IN
        // is labelled as Facebook.
        AppUtils.logEvent(AnalyticsAction.kh_social_login_result.toString(), EventParamsBuilder.create()
                .setScreenName(ScreenName.social_login_screen.toString())
                .setDescription(request_code == GOOGLE_SIGN_IN ? UiEvent.g_plus_user_data.toString() : UiEvent.facebook.toString())
                .put(EventParamsBuilder.ParamKey.kh_user_data.toString(), userData)
        );
        // Preferences are overwritten with every value, including "", which clears older data. The
        // UserDataModel below only takes non-empty values, so a missing field keeps its earlier
        // value there.
        AppPreferences.saveUserProfileName(context, name);
        AppPreferences.saveUserGender(context, gender);
        AppPreferences.saveUserDob(context, dob);
        AppPreferences.saveUserSocialMediaId(context, socialMediaID);
        AppPreferences.saveUserSocialProfilePicUrl(context, imageUrl);
        AppPreferences.saveUserEmail(context, emailId);
        UserDataModel userDataModel = AppPreferences.getUserData(context);
        if (userDataModel != null) {
            if (!AppUtils.isNullOrEmpty(name))
                userDataModel.setName(name);
            if (!AppUtils.isNullOrEmpty(dob))
                userDataModel.setBirthDate(dob);
            if (!AppUtils.isNullOrEmpty(socialMediaID))
                userDataModel.setSocialMediaDetails(socialMediaID);
            if (!AppUtils.isNullOrEmpty(gender))
                userDataModel.setGender(gender);
            if (!AppUtils.isNullOrEmpty(emailId))
                userDataModel.setEmailId(emailId);
            if (!AppUtils.isNullOrEmpty(imageUrl))
                userDataModel.setDpUrl(imageUrl);
            AppPreferences.saveUserData(context, userDataModel);
        }
        // The download is asynchronous and the activity is finished right after, so the file may
        // be written after the caller has already received RESULT_OK.
        ImageLoader.loadBitmap(context, imageUrl,
                new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        FileOutputStream fileOutputStream;
                        String file = context.getFilesDir() + "/" + "_profile_img.jpg";
                        try {
                            // Same private file name and quality 70 as the crop save in
                            // SocialLoginFragment, so a social picture overwrites a cropped one
                            // and the reverse.
                            fileOutputStream = context.openFileOutput("_profile_img.jpg",
                                    Context.MODE_PRIVATE);
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70,
                                    fileOutputStream);
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            selFile = new File(context
                                    .getFilesDir() + "/" + "_profile_img.jpg");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        context.setResult(Activity.RESULT_OK);
        context.finish();
    }

    @Override
    protected void onSignInCancelled() {
        // Only the result is set. The activity is not finished, so the buttons stay usable for
        // another attempt.
        context.setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onSignInError(String error) {
        context.setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_social_sign_in, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View view) {
        facebookImageView = view.findViewById(R.id.facebookImageView);
        facebookImageView.setOnClickListener(this);
        googlePlusImageView = view.findViewById(R.id.googlePlusImageView);
        googlePlusImageView.setOnClickListener(this);
        manualSignupButton = view.findViewById(R.id.manualSignupButton);
        manualSignupButton.setOnClickListener(this);
    }

    @Override
    protected void onPhotoLoaded(Bitmap bitmap) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to anything but an
        // Activity.
        this.context = (Activity) context;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by view id. Any click that is neither the Facebook nor the Google
        // button takes the email path.
        if (view.getId() == facebookImageView.getId()) {
            AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                    .setScreenName(ScreenName.social_login_screen.toString()).setUiElementName(ViewId.facebook_button.toString())
                    .setDescription(UiEvent.open_facebook_login_screen.toString()));
            signInWithFacebook();
        } else if (view.getId() == googlePlusImageView.getId()) {
            AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                    .setScreenName(ScreenName.social_login_screen.toString()).setUiElementName(ViewId.google_button.toString())
                    .setDescription(UiEvent.open_google_plus_login_screen.toString()));
            signInWithGoogle();
        } else {
            AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                    .setScreenName(ScreenName.social_login_screen.toString()).setUiElementName(ViewId.email_button.toString())
                    .setDescription(UiEvent.open_profile_detail_screen.toString()));
            // Email mode saves no profile fields; it only records the mode and finishes with
            // RESULT_OK.
            AppPreferences.saveLoginMode(context, "sign_up_mode_email");
            context.setResult(Activity.RESULT_OK);
            context.finish();
        }
    }
}
