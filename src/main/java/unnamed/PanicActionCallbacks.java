package unnamed;

import android.content.Context;

/**
 * The host of a panic's action bar (PanicActionFragment), which does what the guardian picks.
 */
public interface PanicActionCallbacks {
    Context getActivityContext();

    void showUserInfo(UserLocation user);

    void alertNewAngels();

    void callPolice();

    void requestSecurityAgencies();

    void navigateToNeedy();

    void goBack();
}
