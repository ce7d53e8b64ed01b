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

    public static String getUserId(Context context) {
        return Prefs.getString(context, AppPreferenceKey.USER_ID, null);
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
