/*
 * Runs Facebook and Google sign-in and a take-or-pick, then crop, profile-photo flow, and hands
 * every outcome to subclasses through four abstract callbacks. onCreate registers the Facebook
 * callback on a CallbackManager and builds the Google sign-in options. signInWithFacebook and
 * signInWithGoogle start the two logins, and showPhotoPickerDialog starts the photo flow.
 * onActivityResult routes each returned request code: crop, camera, gallery and Google are handled
 * here, and any other code goes to the Facebook CallbackManager. Both providers' profiles are
 * flattened into a Bundle under the BUNDLE_* keys and passed to onSignInResult with GOOGLE_SIGN_IN
 * or FACEBOOK_SIGN_IN to say which provider answered.
 */
package lanvivel.commons.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;
import lanvivel.commons.social.SocialUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import com.facebook.FacebookCallback;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

public abstract class SocialLoginFragment extends BaseFragment implements
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Keys of the profile Bundle handed to onSignInResult. Subclasses must read with these same
     * constants, and any key may be absent when the provider did not return that field.
     */
    protected final String BUNDLE_DISPLAY_NAME = "social_Name";
    protected final String BUNDLE_SOCIAL_EMAIL = "social_email";
    protected final String BUNDLE_SOCIAL_GENDER = "social_gender";
    protected final String BUNDLE_SOCIAL_BIRTHDAY = "social_birthDay";
    protected final String BUNDLE_SOCIAL_LINK = "social_socialLink";
    protected final String BUNDLE_PROFILE_IMAGE = "social_profileImage";
    /**
     * JPEG bytes at quality 70 of the last successfully cropped photo. It is set only in the crop
     * branch of onActivityResult and stays unchanged when that branch fails.
     */
    protected byte[] photo;
    /**
     * File of the current profile photo. After a successful crop it points at the private copy in
     * getFilesDir(), and subclasses may also assign it.
     */
    protected File selFile;
    private String filePath;
    GoogleApiClient googleApiClient;
    GoogleSignInOptions googleSignInOptions;
    private final String TAG = "CLOVE_WALLET FB Google";
    /**
     * The switch in onActivityResult uses this value together with the photo codes 0 and 1 and the
     * CropImage code, so they must stay distinct. FACEBOOK_SIGN_IN is never passed to
     * startActivityForResult; it only tags the Facebook result given to onSignInResult.
     */
    protected final int GOOGLE_SIGN_IN = 10001;
    protected final static int FACEBOOK_SIGN_IN = 10002;
    private Bundle googleBundleData;
    private final int PROFILE_PIC_SIZE = 400;
    private final int ACTIVITY_SELECT_PHOTO = 0;
    private final int ACTIVITY_TAKE_PHOTO = 1;
    /**
     * Name of the private profile JPEG. SocialSignInFragmentWallet writes the same name as a
     * literal, so the two must stay equal or the photos land in different files.
     */
    private final String profile_name = "_profile_img.jpg";
    CallbackManager callbackManager;
    private GoogleSignInClient mGoogleSignInClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must exist before any login result arrives, because the default branch of
        // onActivityResult forwards every unmatched result to it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The login only yields a token. Profile fields come from a second,
                        // asynchronous Graph "me" request, so onSignInResult is reached only from
                        // onCompleted below.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            final JSONObject object,
                                            GraphResponse response) {

                                        // A failed request (no object) or a null profile (a
                                        // JSONException, e.g. no "id") is reported as a
                                        // cancellation, not an error.
                                        Bundle data = object != null ? parseFacebookProfile(object) : null;
                                        if (data != null) {
                                            AppPreferences.saveLoginMode(getContext(), "sign_up_mode_fb");
                                            onSignInResult(data, FACEBOOK_SIGN_IN);
                                        } else
                                            onSignInCancelled();

                                    }
                                });
                        // parseFacebookProfile reads exactly these names. Each one except "id" is
                        // checked with has() before it is read, so fields missing from the
                        // response are skipped.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id, first_name, last_name, email,gender, birthday, link");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        onSignInCancelled();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // A null exception gives an empty message rather than a
                        // NullPointerException.
                        onSignInError(exception != null ? exception.getMessage() : "");

                    }
                });

        // The email and profile requests let sendGoogleUserData read the email, display name, id
        // and photo URL. The options are built once here and reused by every signInWithGoogle
        // call.
        googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestProfile().build();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows three choices. Camera and gallery results come back to onActivityResult as
     * ACTIVITY_TAKE_PHOTO or ACTIVITY_SELECT_PHOTO, and both go on to the cropper.
     */
    public void showPhotoPickerDialog() {
        final CharSequence[] items = {"Take Photo", "Choose from Library",
                "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Branches match the label text, so the strings in items and in these checks must
                // be changed together.
                if (items[item].equals("Take Photo")) {
                    PackageManager pm = getActivity().getPackageManager();
                    // Either a back or a front camera is enough. Without one, a toast is shown and
                    // nothing is launched.
                    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                            || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                        Intent takePicture = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        // The ACTIVITY_TAKE_PHOTO branch never reads the returned intent. It
                        // rebuilds the URI by calling SocialUtils.getPhotoFile again with the application
                        // context.
                        File file = SocialUtils.getPhotoFile(getActivity());
                        // The camera writes straight into a FileProvider URI. The authority string
                        // resource must match the FileProvider declared in the manifest, or
                        // getUriForFile throws.
                        takePicture.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(getActivity(), getString(R.string.file_provider_authority), file));
                        startActivityForResult(takePicture,
                                ACTIVITY_TAKE_PHOTO);
                        dialog.dismiss();
                    } else {
                        CloveBaseActivity.makeToastFromResource(getActivity(),
                                R.string.social_camera_error, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                } else if (items[item].equals("Choose from Library")) {
                    // The chosen image's URI comes back through data.getData() in the
                    // ACTIVITY_SELECT_PHOTO case.
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    pickPhoto.setType("image/*");
                    startActivityForResult(pickPhoto, ACTIVITY_SELECT_PHOTO);
                    dialog.dismiss();

                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // image cropper result
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // The result is read before resultCode is checked. It is only used on RESULT_OK or
                // on the cropper's error code.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Path of the file the cropper wrote. It is decoded into a Bitmap and then
                        // re-saved at a fixed quality.
                        filePath = result.getUri().getPath();
                        selFile = new File(filePath);
                        Bitmap bitmap = SocialUtils.decodeBitmap(selFile);
                        // The same bitmap is compressed twice at quality 70, once into the private
                        // file named profile_name and once into memory for photo.
                        FileOutputStream fileOutputStream = getActivity()
                                .openFileOutput(profile_name,
                                        Context.MODE_PRIVATE);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        // onPhotoLoaded runs before photo and selFile are updated, so during that
                        // callback they still hold the previous bytes and the cropper's file.
                        onPhotoLoaded(bitmap);
                        photo = out.toByteArray();
                        // After the save, selFile is switched from the cropper's output to the
                        // private copy in getFilesDir().
                        selFile = new File(getActivity()
                                .getFilesDir() + "/" + profile_name);
                    } catch (Exception ex) {
                        // Any failure is printed and told. selFile may then point at the cropper
                        // output, and photo keeps its old value.
                        ex.printStackTrace();
                        CloveBaseActivity.makeToastFromResource(getActivity(), R.string.error_msg, Toast.LENGTH_SHORT).show();
                    }

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    result.getError();
                }
                break;
            case ACTIVITY_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    Uri fileUri = Uri.fromFile(SocialUtils
                            .getPhotoFile(getActivity().getApplicationContext()));
                    // Crop at a 4:3 ratio, with output requested at 280 by 210 dp converted to
                    // pixels; 280/210 equals 4/3. start(getActivity()) delivers the crop result to
                    // the activity, so it reaches the crop case here only if the activity passes
                    // it on.
                    CropImage.activity(fileUri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setRequestedSize(AppUtils.dpToPixels(getActivity(), 280),
                                    AppUtils.dpToPixels(getActivity(), 210)).setAspectRatio(4, 3)
                            .start(getActivity());
                }
                break;

            case ACTIVITY_SELECT_PHOTO:
                // A missing intent or a non-OK result ends the pick without any callback.
                if (data != null && resultCode == Activity.RESULT_OK) {

                    // Any exception while starting the cropper is dropped, so the flow just stops.
                    try {
                        Uri selectedImageUri = data.getData();
                        CropImage.activity(selectedImageUri)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setAspectRatio(4, 3)
                                .setRequestedSize(AppUtils.dpToPixels(getActivity(), 280),
                                        AppUtils.dpToPixels(getActivity(), 210))
                                .start(getActivity());
                    } catch (Exception ex) {

                    }
                }
                break;

            case GOOGLE_SIGN_IN:
                // This runs whatever the resultCode is. A cancelled or failed sign-in surfaces as
                // ApiException in handleSignInTask.
                handleSignInTask(GoogleSignIn.getSignedInAccountFromIntent(data));
                break;
            default:
                // Facebook's login result arrives here because its request code matches none of
                // the cases above.
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Builds a fresh client from the options set in onCreate on every call. The result returns as
     * GOOGLE_SIGN_IN to onActivityResult and then to handleSignInTask.
     */
    protected void signInWithGoogle() {
        mGoogleSignInClient = GoogleSignIn.getClient(getContext(), googleSignInOptions);
        if (GoogleSignIn.getLastSignedInAccount(getContext()) != null) {
            // sign out the previous account so the account chooser is shown again
            mGoogleSignInClient.signOut();
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), GOOGLE_SIGN_IN);
        } else {
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), GOOGLE_SIGN_IN);
        }
    }

    /**
     * A null account produces no callback at all, neither a result nor a cancellation.
     */
    private void handleGoogleSignInResult(GoogleSignInAccount googleSignInAccount) {
        if (googleSignInAccount != null) {
            sendGoogleUserData(googleSignInAccount);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled. Each such case is logged
     * with its status code and reported to the subclass as a cancellation, not an error.
     */
    private void handleSignInTask(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            handleGoogleSignInResult(account);
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            onSignInCancelled();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Message and code are joined with no separator, so message "x" with code 7 gives "x7". A
        // null message gives "null7".
        onSignInError(connectionResult.getErrorMessage() + connectionResult.getErrorCode());
    }


    /**
     * Logging out first drops any current Facebook session before the new login. The result comes
     * back through the default branch of onActivityResult to the callback registered in onCreate.
     */
    protected void signInWithFacebook() {
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(SocialLoginFragment.this, Arrays.asList("public_profile", "email"));
    }

    private Bundle parseFacebookProfile(JSONObject object) {
        String male = getResources().getString(R.string.gender_male);
        String female = getResources().getString(R.string.gender_female);
        String wontsay = getResources().getString(R.string.gender_wontsay);
        try {

            Bundle data = new Bundle();
            String userId = object.getString("id");
            try {
                // The picture URL is built from the id alone and stored as a string, so this key
                // is set whenever an id exists.
                URL profileUrl = new URL(
                        "https://graph.facebook.com/" + userId + "/picture?type=large");
                data.putString(BUNDLE_PROFILE_IMAGE, profileUrl.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // Worked cases: first_name "Ann" alone gives "Ann", last_name "Lee" alone gives " Lee"
            // with a leading space, and neither gives "". The name key is always written.
            String name = "";
            if (object.has("first_name")) {
                name = object.getString("first_name");
            }
            if (object.has("last_name")) {
                name = name + " " + object.getString("last_name");
            }
            data.putString(BUNDLE_DISPLAY_NAME, name);
            if (object.has("email")) {
                data.putString(BUNDLE_SOCIAL_EMAIL, object.getString("email"));
            }
            if (object.has("gender")) {
                // The value is trimmed and lower-cased, so " Male " maps to the male resource. Any
                // value other than male or female maps to the won't-say resource.
                if (object.getString("gender").trim().toLowerCase().equals("male")) {
                    data.putString(BUNDLE_SOCIAL_GENDER, male);
                } else if (object.getString("gender").trim().toLowerCase()
                        .equals("female")) {
                    data.putString(BUNDLE_SOCIAL_GENDER, female);
                } else {
                    data.putString(BUNDLE_SOCIAL_GENDER, wontsay);
                }
            }
            if (object.has("birthday")) {
                // Facebook gives MM/dd/yyyy (or only a part); the DOB screen splits yyyy-MM-dd.
                String[] birthday = object.getString("birthday").split("/");
                // "12/31/1990" becomes "1990-12-31". Fewer or more than three parts, such as
                // "12/31" or "1990", store "" under the birthday key.
                data.putString(BUNDLE_SOCIAL_BIRTHDAY,
                        birthday.length == 3 ? birthday[2] + "-" + birthday[0] + "-" + birthday[1] : "");
            }
            if (object.has("link")) {
                data.putString(BUNDLE_SOCIAL_LINK, object.getString("link"));
            } else {
                data.putString(BUNDLE_SOCIAL_LINK, object.getString("id"));
            }
            return data;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Receives the profile Bundle and GOOGLE_SIGN_IN or FACEBOOK_SIGN_IN. Every key in the Bundle
     * may be missing.
     */
    protected abstract void onSignInResult(Bundle data, int request_code);

    /**
     * Called on a real cancel and also for failures treated as cancellation: a Graph request with
     * no object, a profile without an id, and a Google ApiException.
     */
    protected abstract void onSignInCancelled();

    /**
     * Called for Facebook login exceptions and Google API connection failures, with their message
     * text.
     */
    protected abstract void onSignInError(String error);

    /**
     * Receives the decoded crop before photo and selFile are updated.
     */
    protected abstract void onPhotoLoaded(Bitmap bitmap);

    /**
     * Builds a new Bundle on each call. The email is always put, even when null, while the name,
     * photo URL and id are put only when non-empty. onSignInResult runs before the login mode is
     * saved, so the subclass acts before that preference is written.
     */
    private void sendGoogleUserData(GoogleSignInAccount googleSignInAccount) {
        googleBundleData = new Bundle();
        if (googleSignInAccount == null) {
            CloveBaseActivity.makeToastFromResource(getActivity(),
                    R.string.social_googleplus_profile_error, Toast.LENGTH_SHORT).show();
            return;
        } else {
            String email = googleSignInAccount.getEmail();
            googleBundleData.putString(BUNDLE_SOCIAL_EMAIL, email);
        }
        if (googleSignInAccount != null) {
            String fullName = googleSignInAccount.getDisplayName();
            if (!AppUtils.isNullOrEmpty(fullName))
                googleBundleData.putString(BUNDLE_DISPLAY_NAME, fullName);
            // The Google account id goes under BUNDLE_SOCIAL_LINK, matching where Facebook's id or
            // link is stored.
            String id = googleSignInAccount.getId();
            Uri personPhotoUrl = googleSignInAccount.getPhotoUrl();
            if (personPhotoUrl != null
                    && !AppUtils.isNullOrEmpty(personPhotoUrl.toString()))
                googleBundleData.putString(BUNDLE_PROFILE_IMAGE,
                        personPhotoUrl.toString());
            if (!AppUtils.isNullOrEmpty(id))
                googleBundleData.putString(BUNDLE_SOCIAL_LINK, id);
            onSignInResult(googleBundleData, GOOGLE_SIGN_IN);
            AppPreferences.saveLoginMode(getContext(), "sign_up_mode_g_plus");
        } else {
            onSignInError("Unable to signin");
        }
    }

}
