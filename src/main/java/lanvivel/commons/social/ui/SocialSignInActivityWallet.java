/*
 * Hosts the social sign-in screen: it sets the layout and places a new SocialSignInFragmentWallet
 * into fragmentContainer, reporting the social login screen name.
 */
package lanvivel.commons.social.ui;

import android.os.Bundle;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;

import unnamed.ScreenName;

public class SocialSignInActivityWallet extends CloveBaseActivity {
    private static String TAG = "";
    @Override
    public String getScreenName() {
        return ScreenName.social_login_screen.toString();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_sign_in);
        TAG = getClass().getSimpleName();
        showLoginFragment();
    }

    private void showLoginFragment() {
        SocialSignInFragmentWallet fragment = SocialSignInFragmentWallet.newInstance();
        // Runs on every onCreate, so a recreated activity replaces any restored fragment with a
        // new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
    }

}
