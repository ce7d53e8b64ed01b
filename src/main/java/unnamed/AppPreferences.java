package unnamed;

import android.content.Context;

import com.google.gson.Gson;

import lanvivel.commons.model.server.UserDataModel;

/**
 * Typed access to the app's saved state. Every value is kept under its AppPreferenceKey, so
 * Prefs reads the same entries.
 */
public class AppPreferences {

    public static UserDataModel getUserData(Context context) {
        String json = Prefs.getString(context, AppPreferenceKey.USER_DATA_MODEL_JSON, null);
        return json == null ? null : new Gson().fromJson(json, UserDataModel.class);
    }

    public static void saveUserData(Context context, UserDataModel userData) {
        Prefs.putValue(context, AppPreferenceKey.USER_DATA_MODEL_JSON, new Gson().toJson(userData));
        Prefs.putValue(context, AppPreferenceKey.USER_ID, userData.getId());
    }

    /**
     * Forgets the stored user (its data and id), as after the account was removed.
     */
    public static void clearUserData(Context context) {
        Prefs.putValue(context, AppPreferenceKey.USER_DATA_MODEL_JSON, (String) null);
        Prefs.putValue(context, AppPreferenceKey.USER_ID, (String) null);
    }

    public static String getUserId(Context context) {
        return Prefs.getString(context, AppPreferenceKey.USER_ID, null);
    }

    /**
     * The verified phone number, "+" and digits.
     */
    public static String getUserPhoneNo(Context context) {
        return Prefs.getString(context, AppPreferenceKey.USER_PHONE_NO, "");
    }

    public static void saveUserPhoneNo(Context context, String phoneNo) {
        Prefs.putValue(context, AppPreferenceKey.USER_PHONE_NO, phoneNo);
    }

    public static void saveUserOtp(Context context, String otp) {
        Prefs.putValue(context, AppPreferenceKey.USER_OTP, otp);
    }

    /**
     * The x-clove-auth-token the server knows this phone by: Base64 of "number:code".
     */
    public static String getAuthToken(Context context) {
        return Prefs.getString(context, AppPreferenceKey.AUTH_TOKEN, "");
    }

    public static void saveAuthToken(Context context, String authToken) {
        Prefs.putValue(context, AppPreferenceKey.AUTH_TOKEN, authToken);
    }

    public static void setSignUpDone(Context context, boolean done) {
        Prefs.putValue(context, AppPreferenceKey.IS_SIGNUP_DONE, done);
    }

    public static void setOnboardingDone(Context context, boolean done) {
        Prefs.putValue(context, AppPreferenceKey.IS_APP_ONBOARDING_DONE, done);
    }

    public static void setPhoneVerificationDone(Context context, boolean done) {
        Prefs.putValue(context, AppPreferenceKey.IS_MOBILE_NO_VERIFICATION_DONE, done);
    }

    public static void setBtPairingDone(Context context, boolean done) {
        Prefs.putValue(context, AppPreferenceKey.IS_BT_PAIRING_DONE, done);
    }

    public static void setSocialSignUpDone(Context context, boolean done) {
        Prefs.putValue(context, AppPreferenceKey.IS_SOCIALSIGN_IN_DONE, done);
    }

    public static boolean isSocialSignUpDone(Context context) {
        return Prefs.getBoolean(context, AppPreferenceKey.IS_SOCIALSIGN_IN_DONE, false);
    }

    public static void saveUserProfileName(Context context, String name) {
        Prefs.putValue(context, AppPreferenceKey.USER_PROFILE_NAME, name);
    }

    public static String getUserProfileName(Context context) {
        return Prefs.getString(context, AppPreferenceKey.USER_PROFILE_NAME, "");
    }

    public static void saveUserEmail(Context context, String email) {
        Prefs.putValue(context, AppPreferenceKey.USER_EMAIL, email);
    }

    public static String getUserEmail(Context context) {
        return Prefs.getString(context, AppPreferenceKey.USER_EMAIL, "");
    }

    public static void saveUserGender(Context context, String gender) {
        Prefs.putValue(context, AppPreferenceKey.USER_GENDER, gender);
    }

    public static String getUserGender(Context context) {
        return Prefs.getString(context, AppPreferenceKey.USER_GENDER, "");
    }

    /**
     * The date of birth as yyyy-MM-dd.
     */
    public static void saveUserDob(Context context, String dob) {
        Prefs.putValue(context, AppPreferenceKey.USER_DOB, dob);
    }

    public static String getUserDob(Context context) {
        return Prefs.getString(context, AppPreferenceKey.USER_DOB, "");
    }

    public static void saveUserSocialMediaId(Context context, String socialMediaId) {
        Prefs.putValue(context, AppPreferenceKey.USER_SOCIAL_MEDIA_ID, socialMediaId);
    }

    public static String getUserSocialMediaId(Context context) {
        return Prefs.getString(context, AppPreferenceKey.USER_SOCIAL_MEDIA_ID, "");
    }

    public static void saveUserSocialProfilePicUrl(Context context, String url) {
        Prefs.putValue(context, AppPreferenceKey.USER_SOCIAL_PROFILE_PIC_URL, url);
    }

    public static String getUserSocialProfilePicUrl(Context context) {
        return Prefs.getString(context, AppPreferenceKey.USER_SOCIAL_PROFILE_PIC_URL, "");
    }

    /**
     * How the profile was started: "sign_up_mode_email", "sign_up_mode_fb" or
     * "sign_up_mode_g_plus".
     */
    public static void saveLoginMode(Context context, String loginMode) {
        Prefs.putValue(context, AppPreferenceKey.LOGIN_MODE, loginMode);
    }

    /**
     * The saved login mode, or "" before any.
     */
    public static String getLoginMode(Context context) {
        return Prefs.getString(context, AppPreferenceKey.LOGIN_MODE, "");
    }

    public static void setExistingUser(Context context, boolean existing) {
        Prefs.putValue(context, AppPreferenceKey.USER_EXIST_CHECK, existing);
    }

    public static void setDndDone(Context context, boolean done) {
        Prefs.putValue(context, AppPreferenceKey.IS_DND_SHOWN, done);
    }

    /**
     * No setting skips the GPS check in this app.
     */
    public static boolean shouldSkipGpsCheck(Context context) {
        return false;
    }
}
