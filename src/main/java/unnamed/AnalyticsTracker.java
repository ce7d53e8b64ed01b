/*
 * Holds one Firebase Analytics handle for the whole app. initialize must run first: it fetches the
 * handle and tags the user with the id, phone and session properties from stored user data. After
 * that, logEvent turns an AnalyticsEvent plus component details into a named event with a
 * parameter Bundle. The handle is kept in a static field.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import lanvivel.commons.model.server.UserDataModel;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {
    private AnalyticsTracker(){

    }
    private static final String TAG= "AnalyticsTracker";
    private static AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * With no stored user, only the phone property is set, to a placeholder. The user id and
     * session id are not set.
     */
    public void initialize(Context app){
        firebaseAnalytics = FirebaseAnalytics.getInstance(app);
        if(firebaseAnalytics == null) {
            return;
        }
        UserDataModel userDataModel= AppPreferences.getUserData(app);
        if(userDataModel != null) {
            firebaseAnalytics.setUserId(userDataModel.getId());
            firebaseAnalytics.setUserProperty("kh_user_phone_number", userDataModel.getMobileNumber());
            firebaseAnalytics.setUserProperty("kh_user_session_id", userDataModel.getSessionIdOrCode() );
        }else{
            firebaseAnalytics.setUserProperty("kh_user_phone_number", "not-registered-yet");
        }

    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public void logEvent(AnalyticsEvent event_name, String description, String component_name, String component_type){

            // Every exception is swallowed. A call made before initialize, while the handle is
            // still null, therefore drops the event without any error.
            try {
                String event = event_name.getValue();
                Bundle bundle = (new ComponentEventParams(description,
                        component_name, component_type)).getBundle();
                firebaseAnalytics.logEvent(event, bundle);
            } catch (Exception e) {
                // analytics failures are ignored
            }

    }


}
