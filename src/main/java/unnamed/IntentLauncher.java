/*
 * Static helpers that start the app's screens and services, mostly through implicit intents named
 * by custom action strings, with the flags and identifiers each target expects passed as extras.
 * Methods that take a request code use startActivityForResult, so the result comes back to the
 * calling Activity under that code. The others start without a result. Some also set a slide or
 * fade transition. shareLocation builds an outgoing text message that carries a panic alert's
 * location.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;
import lanvivel.commons.dnd.DndActivity;
import lanvivel.commons.social.server.SignUpType;

public class IntentLauncher {
    /**
     * startModifyPhoneNumber reuses this same action, adding only a boolean extra and expecting no
     * result.
     */
    public static void startPhoneValidation(Activity activity, int request_code){
        Intent intent = new Intent();
        intent.setAction("PhoneValidationWalletIF");
        activity.startActivityForResult(intent, request_code);
    }

    /**
     * The sign-up type writes itself into the intent through its own addToIntent. The phone value
     * goes under the verification-code key, together with the existing-user flag.
     */
    public static void startSignupAction(Activity activity, SignUpType type, String phoneNumber, boolean isExistingUser, int request_code){
        Intent intent = new Intent();
        intent.setAction("SignupActionWalletIF");
        type.addToIntent(intent);
        intent.putExtra("phone-verification-code-key",phoneNumber);
        intent.putExtra("is-existing-user-key",isExistingUser);
        activity.startActivityForResult(intent,request_code);
    }

    public static void startPhysicalWalletScreen(Context context){
        Intent intent=new Intent();
        intent.setAction("physicalwalletscreen");
        // If the target already runs in this task, CLEAR_TOP closes every activity above it
        // instead of stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void startSafetyDashboard(Context context,int fragment_pos, boolean isFromNetwork){
        Intent intent=new Intent();
        intent.setAction("SafetyDashboard");
        // The receiver must read these exact key strings; "frament_pos" is used as written.
        intent.putExtra("frament_pos",fragment_pos);
        intent.putExtra("isFromNetwork",isFromNetwork);
        context.startActivity(intent);
    }

    public static void startCloveOnlyBluetooth(Activity context,int request_code,boolean isExistingUser){
        Intent intent=new Intent();
        intent.setAction("CloveOnlyBluetoothActivityIF");
        intent.putExtra("isExistingUser",isExistingUser);
        context.startActivityForResult(intent,request_code);
    }

    /**
     * Same as startSignupAction, but it also passes the device address and sets an extra boolean
     * user flag to true.
     */
    public static void startSignupActionWithDevice(Activity activity, SignUpType type, String phoneNumber, boolean isExistingUser, String deviceId, int request_code){
        Intent intent = new Intent();
        intent.setAction("SignupActionWalletIF");
        type.addToIntent(intent);
        intent.putExtra("phone-verification-code-key",phoneNumber);
        intent.putExtra("ble-device-address", deviceId);
        intent.putExtra("is-existing-user-key",isExistingUser);
        intent.putExtra("is-clove-user", true);
        activity.startActivityForResult(intent,request_code);
    }

    public static void startFirstTimeSafetyNetworkSetup(Activity activity, int request_code){
        Intent intent = new Intent();
        intent.setAction("FirstTimeSafetyNetworkSetupWizardIntent");
        activity.startActivityForResult(intent, request_code);
    }

    public static void startDndActivity(Activity context,int request_code){
        // The only launcher here that names its target class directly instead of using an action
        // string.
        context.startActivityForResult(new Intent(context, DndActivity.class),request_code);
    }

    public static void startFirstTimeHelpWalkthrough(Activity context,int request_code){
        Intent intent = new Intent();
        intent.setAction("FirstTimeHelpWalkthroughIntent");
        context.startActivityForResult(intent, request_code);
    }

    /**
     * Takes a plain Context and expects no result. The only difference from startPhoneValidation
     * is the modify-phone-number extra, set to true.
     */
    public static void startModifyPhoneNumber(Context context){
        Intent intent =new Intent();
        intent.setAction("PhoneValidationWalletIF");
        intent.putExtra("is-modify-phone-number-scenario-key",true);
        context.startActivity(intent);
    }

    public static void startThinkingAboutYou(Activity activity){
        activity.startActivity(new Intent("ThinkingAboutYouWihtSlideLayoutIf"));
        activity.overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);
    }

    public static void startFitnessInvites(Activity activity, boolean isFromNetwork){
        Intent intent =new Intent("FitnessNewCloversInvitesActivityIf");
        // is_from_dashboard is always true here; only isFromNetwork comes from the caller.
        intent.putExtra("is_from_dashboard",true);
        intent.putExtra("isFromNetwork",isFromNetwork);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);
    }

    /**
     * Any exception while building or starting the share, such as no app that can handle it, is
     * printed and shown to the user as a short toast instead of being thrown.
     */
    public static void shareLocation(Context context, String message, PanicAlert panicAlert){
        try {
            sendLocationMessage(context,message, panicAlert);
        }catch (Exception e){
            e.printStackTrace();
            CloveBaseActivity.makeToast(context, context.getString(R.string.cannot_share_loc), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the system app-details settings page for this package. It starts in a new task that
     * stays out of history and recents, so the page leaves no entry behind once the user moves
     * away.
     */
    public static void openAppPermissionSettings(Activity activity) {
        Intent miuiIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        miuiIntent.putExtra("extra_pkgname", activity.getApplication().getPackageName());
        Intent settingsIntent = new Intent();
        settingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        settingsIntent.addCategory("android.intent.category.DEFAULT");
        // The data URI is "package:" followed by this app's package name, which selects this app's
        // details page.
        settingsIntent.setData(Uri.parse("package:" + activity.getApplication().getPackageName()));
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(settingsIntent);
    }

    public static void startAppOnBoarding(Activity activity){
        activity.startActivity(new Intent("appOnBoarding"));
    }

    public static void sendLocationMessage(Context context, String message, PanicAlert panicAlert){
        // On KITKAT and later, builds a plain-text share that names the alert's user and includes
        // the message and a map query from latitude and longitude. The share goes to the default
        // SMS app when one exists. Earlier releases open the SMS composer with only the message.
        // On the newer path, panicAlert must be non-null because its name and coordinates are
        // read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // we see kitkat or above devices.
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);

            String userName = panicAlert.getUserName();
            // Create SMS intent
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // Example: user name U, message "at gate", latitude 12.5 and longitude 77.1 give text
            // that starts "U needs your help.", then "at gate" on its own line, then a location
            // query ending in 12.5,77.1.
            String msg = "needs your help." + "\n" +message+ " \nCurrent Location:\nhttp://maps.google.com/?q=" + panicAlert.getLatitude() + "," + panicAlert.getLongitude();
            sendIntent.putExtra(Intent.EXTRA_TEXT, userName + " " +  msg);

            // With no default SMS app the package stays unset, so any app that handles plain-text
            // sends may receive the intent.
            if (defaultSmsPackage != null)
                sendIntent.setPackage(defaultSmsPackage);
            context.startActivity(sendIntent);
        } else {
            // normal way.
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("sms_body", message);
            context.startActivity(smsIntent);
        }
    }

    /**
     * Starts the service from a new background thread. setPackage ties the implicit intent to this
     * app, which newer Android releases require for starting services.
     */
    public static void startRetrieveService(final Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent("fitnessCloversRetrieveServiceIf");
                i.setPackage(context.getPackageName());
                context.startService(i);
            }
        }).start();
    }

    /**
     * Tells the app's screens (a broadcast within the app) that the fitness buddies changed.
     */
    public static void notifyFitnessBuddiesChanged(Context context) {
        AppPreferences.sendChangeNotice(context, "FitnessBuddiesChanged");
    }

    public static void startCloveOnboarding(Activity activity, int request_code){
        activity.startActivityForResult(new Intent("CloveOnboardingWalletIF"), request_code);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public static void startMobileNoVerification(Activity activity, int request_code) {
        Intent intent = new Intent();
        intent.setAction("MobileNoVerificationWalletIF");
        activity.startActivityForResult(intent, request_code);
    }

    /**
     * The existing-user flag goes under "isExistingUser" here, while the sign-up launchers use
     * "is-existing-user-key". Each receiver must read the key its own launcher writes.
     */
    public static void startClovePairWallet(Activity activity, int request_code, boolean isExistingUser) {
        Intent intent = new Intent();
        intent.setAction("ClovePairWalletIF");
        intent.putExtra("isExistingUser", isExistingUser);
        activity.startActivityForResult(intent, request_code);
    }

    public static void startSocialSignIn(Activity activity, int request_code) {
        Intent intent = new Intent();
        intent.setAction("CloveSocialSignInWalletIF");
        activity.startActivityForResult(intent, request_code);
    }

    /**
     * Carries the same extras as startSignupActionWithDevice but targets the profile-details
     * action.
     */
    public static void startProfileDetails(Activity activity, SignUpType type, String verification_code, boolean isExistingUser, String deviceId, int requestCode) {
        Intent intent = new Intent();
        intent.setAction("CloveProfileDetailsWalletIF");
        type.addToIntent(intent);
        intent.putExtra("phone-verification-code-key", verification_code);
        intent.putExtra("ble-device-address", deviceId);
        intent.putExtra("is-existing-user-key", isExistingUser);
        intent.putExtra("is-clove-user", true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startEditProfile(Activity activity) {
        Intent intent = new Intent();
        intent.setAction("EditProfileWalletIF");
        activity.startActivity(intent);
    }
}
