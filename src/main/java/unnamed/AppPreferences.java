package unnamed;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import lanvivel.commons.model.server.MyInviteesModel;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.model.server.fitnessmodel.FitnessCloverData;
import lanvivel.commons.model.server.taymodels.TAUConnectionModel;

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
     * The local file of the profile picture chosen for the profile.
     */
    public static void saveUserSocialProfilePicFilePath(Context context, String path) {
        Prefs.putValue(context, AppPreferenceKey.USER_SOCIAL_PROFILE_PIC_FILE_PATH, path);
    }

    /**
     * The user's address as the server knows it.
     */
    public static void saveAddress(Context context, String address) {
        Prefs.putValue(context, AppPreferenceKey.ADDRESS, address);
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

    // ---- wallet

    /** The paired wallet's firmware version, e.g. "1.1.21", or "" before pairing. */
    public static String getWalletFirmwareVersion(Context context) {
        return Prefs.getString(context, AppPreferenceKey.WALLET_FIRMWARE_VERSION, "");
    }

    public static void saveWalletFirmwareVersion(Context context, String version) {
        Prefs.putValue(context, AppPreferenceKey.WALLET_FIRMWARE_VERSION, version);
    }

    public static boolean isWalletFirmwareUpdated(Context context) {
        return Prefs.getBoolean(context, AppPreferenceKey.WALLET_FIRMWARE_UPDATED, false);
    }

    public static boolean isWalletFirmwareUpdateLater(Context context) {
        return Prefs.getBoolean(context, AppPreferenceKey.WALLET_FIRMWARE_UPDATE_LATER, false);
    }

    /** Whether the user wants the left-behind alert; on until turned off. */
    public static boolean isWalletAlertMe(Context context) {
        return Prefs.getBoolean(context, AppPreferenceKey.WALLET_ALERT_ME, true);
    }

    public static void setWalletAlertMe(Context context, boolean alertMe) {
        Prefs.putValue(context, AppPreferenceKey.WALLET_ALERT_ME, alertMe);
    }

    /** Whether the user dismissed the left-behind alert since the wallet last connected. */
    public static boolean isUserDismissedAlert(Context context) {
        return Prefs.getBoolean(context, AppPreferenceKey.USER_DISMISSED_ALERT, false);
    }

    public static void setUserDismissedAlert(Context context, boolean dismissed) {
        Prefs.putValue(context, AppPreferenceKey.USER_DISMISSED_ALERT, dismissed);
    }

    /** Whether the place of the last drop of the wallet's link is stored. */
    public static boolean isWalletDisconLocSaved(Context context) {
        return Prefs.getBoolean(context, AppPreferenceKey.WALLET_DISCON_LOC_SAVED, false);
    }

    public static void setWalletDisconLocSaved(Context context, boolean saved) {
        Prefs.putValue(context, AppPreferenceKey.WALLET_DISCON_LOC_SAVED, saved);
    }

    /** Stores where and when the wallet was last seen. */
    public static void saveLocationLatLonWallet(Context context, String latitude, String longitude, String dateTime) {
        Prefs.putValue(context, AppPreferenceKey.LOCATION_LAT_LONG_WALLET, new Gson().toJson(new String[]{latitude, longitude, dateTime}));
    }

    /** Where and when the wallet was last seen: {latitude, longitude, time}, or empty. */
    public static String[] getLocationLatLonWallet(Context context) {
        return getStrings(context, AppPreferenceKey.LOCATION_LAT_LONG_WALLET);
    }

    /** The user's own last place: {latitude, longitude}, or empty. */
    public static String[] getLocationLatLon(Context context) {
        return getStrings(context, AppPreferenceKey.LOCATION_LAT_LON);
    }

    private static String[] getStrings(Context context, AppPreferenceKey key) {
        String json = Prefs.getString(context, key, null);
        return json == null ? new String[0] : new Gson().fromJson(json, String[].class);
    }

    /** The city of the last place geocoded, shown in the drawer. */
    public static void setLastKnownCity(Context context, String city) {
        Prefs.putValue(context, AppPreferenceKey.USER_CITY, city);
    }

    public static String getUserCity(Context context) {
        return Prefs.getString(context, AppPreferenceKey.USER_CITY, "");
    }

    public static void setLastKnownCountry(Context context, String country) {
        Prefs.putValue(context, AppPreferenceKey.USER_COUNTRY, country);
    }

    public static String getUserCountry(Context context) {
        return Prefs.getString(context, AppPreferenceKey.USER_COUNTRY, "");
    }

    /** The address where the wallet was last seen, or "". */
    public static void setLastKnownAddress(Context context, String address) {
        Prefs.putValue(context, AppPreferenceKey.ADDRESS_WALLET, address);
    }

    public static String getLastKnownAddress(Context context) {
        return Prefs.getString(context, AppPreferenceKey.ADDRESS_WALLET, "");
    }

    /** The local file of the user's profile picture, or "". */
    public static String getProfilePicPath(Context context) {
        return Prefs.getString(context, AppPreferenceKey.USER_SOCIAL_PROFILE_PIC_FILE_PATH, "");
    }

    // ---- push messages: counts of messages not yet viewed, and change notices

    private static int getCount(Context context, AppPreferenceKey key) {
        return Integer.parseInt(Prefs.getString(context, key, "0"));
    }

    private static void setCount(Context context, AppPreferenceKey key, int count) {
        Prefs.putValue(context, key, String.valueOf(count));
    }

    /** Answers to this user's nominations and invitations not yet viewed. */
    public static int getUnviewedNominationCount(Context context) {
        return getCount(context, AppPreferenceKey.SAFETY_NOTIFICATION_COUNT);
    }

    public static void setUnviewedNominationCount(Context context, int count) {
        setCount(context, AppPreferenceKey.SAFETY_NOTIFICATION_COUNT, count);
    }

    /** Nominations and invitations of this user by others not yet viewed. */
    public static int getUnviewedResponsibilityCount(Context context) {
        return getCount(context, AppPreferenceKey.SAFETY_CLOVERTO_NOTIFICATION_COUNT);
    }

    public static void setUnviewedResponsibilityCount(Context context, int count) {
        setCount(context, AppPreferenceKey.SAFETY_CLOVERTO_NOTIFICATION_COUNT, count);
    }

    public static int getUnviewedThinkingAboutYouCount(Context context) {
        return getCount(context, AppPreferenceKey.TAU_NOTIFICATION_COUNT);
    }

    public static void setUnviewedThinkingAboutYouCount(Context context, int count) {
        setCount(context, AppPreferenceKey.TAU_NOTIFICATION_COUNT, count);
    }

    public static int getUnviewedTayInboxCount(Context context) {
        return getCount(context, AppPreferenceKey.TAU_MESSAGE_COUNT);
    }

    public static void setUnviewedTayInboxCount(Context context, int count) {
        setCount(context, AppPreferenceKey.TAU_MESSAGE_COUNT, count);
    }

    public static int getUnviewedTauRequestCount(Context context) {
        return getCount(context, AppPreferenceKey.TAU_NOTIFICATION_ACCEPTREJECT_COUNT);
    }

    public static void setUnviewedTauRequestCount(Context context, int count) {
        setCount(context, AppPreferenceKey.TAU_NOTIFICATION_ACCEPTREJECT_COUNT, count);
    }

    public static int getUnviewedFitnessRequestCount(Context context) {
        return getCount(context, AppPreferenceKey.FITNESS_NOTIFICATION_COUNT);
    }

    public static void setUnviewedFitnessRequestCount(Context context, int count) {
        setCount(context, AppPreferenceKey.FITNESS_NOTIFICATION_COUNT, count);
    }

    public static int getUnviewedCheerCount(Context context) {
        return getCount(context, AppPreferenceKey.FITNESS_CHEER_COUNT);
    }

    public static void setUnviewedCheerCount(Context context, int count) {
        setCount(context, AppPreferenceKey.FITNESS_CHEER_COUNT, count);
    }

    /** Tells the app's screens (a broadcast within the app) that this user's nominees changed. */
    public static void notifyNominationsChanged(Context context) {
        sendChangeNotice(context, "NominationsChanged");
    }

    public static void notifyResponsibilitiesChanged(Context context) {
        sendChangeNotice(context, "ResponsibilitiesChanged");
    }

    public static void notifyInviteesChanged(Context context) {
        sendChangeNotice(context, "InviteesChanged");
    }

    public static void notifyTauChanged(Context context) {
        sendChangeNotice(context, "TauChanged");
    }

    public static void notifyTayInboxChanged(Context context) {
        sendChangeNotice(context, "TayInboxChanged");
    }

    static void sendChangeNotice(Context context, String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }

    /** Which dashboard layout the user chose: 0, the default, or another mode. */
    public static int getDashboardMode(Context context) {
        return getCount(context, AppPreferenceKey.DASHBOARD_MODE);
    }

    // ---- the user's network

    /** The guardians the user named, as last saved (empty when none). */
    public static ArrayList<MyNomineeModel> getNominees(Context context) {
        return listOf(Prefs.getString(context, AppPreferenceKey.USER_NOMINEES_JSON, null), MyNomineeModel.class);
    }

    /** The people the user invited, as last saved (empty when none). */
    public static ArrayList<MyInviteesModel> getInvitees(Context context) {
        return listOf(Prefs.getString(context, AppPreferenceKey.USER_INVITEES, null), MyInviteesModel.class);
    }

    /** The items of the JSON array, empty when there is none. */
    private static <T> ArrayList<T> listOf(String json, Class<T> type) {
        ArrayList<T> list = new ArrayList<>();
        if (json != null) {
            for (JsonElement item : new JsonParser().parse(json).getAsJsonArray()) {
                list.add(new Gson().fromJson(item, type));
            }
        }
        return list;
    }

    /** Today's steps and step target ("noOfSteps", "target"), or null before any are saved. */
    public static HashMap<String, Integer> getFitnessDataHashMap(Context context) {
        String json = Prefs.getString(context, AppPreferenceKey.FITNESS_DATA_HASHMAP, null);
        return json == null ? null : new Gson().<HashMap<String, Integer>>fromJson(json,
                new TypeToken<HashMap<String, Integer>>() {}.getType());
    }

    /** The fitness buddies who accepted, or null before any are saved. */
    public static ArrayList<FitnessCloverData> getFitnessAcceptedClovers(Context context) {
        String json = Prefs.getString(context, AppPreferenceKey.USER_FITNESS_ACCEPTED_CLOVERS_JSON, null);
        return json == null ? null : listOf(json, FitnessCloverData.class);
    }

    /** The user's "thinking about you" connection, or null when there is none. */
    public static TAUConnectionModel getTauConnectionData(Context context) {
        String json = Prefs.getString(context, AppPreferenceKey.TAU_CONNECTION_DATA_JSON, null);
        return json == null ? null : new Gson().fromJson(json, TAUConnectionModel.class);
    }

    /** Whether the user lets the app send their location with messages. */
    public static boolean isLocationShared(Context context) {
        return Prefs.getBoolean(context, AppPreferenceKey.SHARE_LOCATION_STATE, false);
    }

    /** The address saved with saveAddress, or null. */
    public static String getAddress(Context context) {
        return Prefs.getString(context, AppPreferenceKey.ADDRESS, null);
    }

    /** Asks the app's retrieve service for the "thinking about you" log again. */
    public static void startTauLogRetrieveService(Context context) {
        context.startService(new Intent("tauLogRetrieveServiceIf").setPackage(context.getPackageName()));
    }

    /** Drops the buddy from the saved accepted fitness buddies. */
    public static void removeFitnessBuddy(Context context, String buddyId) {
        String json = Prefs.getString(context, AppPreferenceKey.USER_FITNESS_ACCEPTED_CLOVERS_JSON, null);
        if (json == null || buddyId == null) {
            return;
        }
        JsonArray buddies = new JsonParser().parse(json).getAsJsonArray();
        for (int i = buddies.size() - 1; i >= 0; i--) {
            JsonElement buddyKey = buddies.get(i).getAsJsonObject().get("buddyId");
            if (buddyKey != null && buddyId.equals(buddyKey.getAsString())) {
                buddies.remove(i);
            }
        }
        Prefs.putValue(context, AppPreferenceKey.USER_FITNESS_ACCEPTED_CLOVERS_JSON, buddies.toString());
    }

    /**
     * No setting skips the GPS check in this app.
     */
    public static boolean shouldSkipGpsCheck(Context context) {
        return false;
    }
}
