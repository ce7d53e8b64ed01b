/*
 * Greets a user whose data is already stored and offers two choices: continue with that profile,
 * or remove it and start over. The stored UserDataModel supplies the first name on the continue
 * button and the profile picture. The continue button calls the host's submitProfileEdit(true).
 * The new-ID button opens a confirm dialog whose positive choice calls removeUserAccount with the
 * stored id and mobile number. The host must be PhoneValidationActivityWallet, cast in onAttach.
 * The picture fades in first and the rest follows three seconds later.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lanvivel.commons.R;
import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.phonevalid.ui.PhoneValidationActivityWallet;

/***
 * This class represents the Existing User UI
 */
public class ExistingUserFragment extends BaseToastFragment {
    private static final String TAG = "ExistingUserFragment";
    private PhoneValidationActivityWallet activity;
    /**
     * Used only to delay the fade-in of the text and buttons.
     */
    private Handler handler = new Handler();

    //Get an instance of the class
    public static ExistingUserFragment newInstance() {
        return new ExistingUserFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.logEvent(AnalyticsAction.kh_open.toString(), EventParamsBuilder.create()
                .setScreenName(getScreenName()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_existing_user, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final RelativeLayout profilePicLayout = (RelativeLayout) view.findViewById(R.id.profilePicContainer);
        final ImageView profilePicView = (ImageView) view.findViewById(R.id.profilePicImageView);

        final TextView welcomeText = (TextView) view.findViewById(R.id.welcomeTextView);

        final Button signUpExistingIdBtn = (Button) view.findViewById(R.id.signUpExistingIdBtn);
        signUpExistingIdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(ScreenName.existing_user_screen.toString())
                        .setUiElementName(ViewId.continue_button.toString())
                        .setDescription(UiEvent.open_wallet_pairing_screen.toString()));
                // Each continue tap passes true to submitProfileEdit.
                activity.submitProfileEdit(true);
            }
        });


        // Read through the activity set in onAttach. When this is null, the button keeps its
        // layout label, no picture is loaded and the new-ID button does nothing.
        final UserDataModel userData = AppPreferences.getUserData(activity);

        if (userData != null) {
            final String userName = userData.getName();
            final String userPic = userData.getDpUrl();

            try {
                // split with space
                final String[] name = userName.split(" ");
                signUpExistingIdBtn.setText(getResources().getString(R.string.continue_as_string) + " " + name[0]);
            } catch (Exception e) {
                // A null name throws inside the try and is only printed, leaving the layout's
                // label.
                e.printStackTrace();
            }
            ImageLoader.loadImage(activity, profilePicView, userPic);
        }

        final Button signUpNewIdBtn = (Button) view.findViewById(R.id.signUpNewIdBtn);
        signUpNewIdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without stored data the tap is ignored, since the dialog needs the user's id and
                // number.
                if (userData != null) {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                            .setScreenName(ScreenName.existing_user_screen.toString())
                            .setUiElementName(ViewId.signup_button.toString())
                            .setDescription(UiEvent.show_remove_user_profile_dialog.toString()));
                    showRemoveUserDialog();
                }
            }

            private void showRemoveUserDialog() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.removing_user_profile));

                builder.setMessage(getString(R.string.removing_user_profile_message));

                builder.setPositiveButton(getString(R.string.continue_caps), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                                .setScreenName(ScreenName.existing_user_screen.toString())
                                .setUiElementName(ViewId.continue_button.toString())
                                .setDescription(UiEvent.open_social_login_screen.toString()));

                        dialog.dismiss();

                        // The dialog is dismissed first, then the stored user's account is removed
                        // by id and mobile number.
                        activity.removeUserAccount(userData.getId(), userData.getMobileNumber());
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                                .setScreenName(ScreenName.existing_user_screen.toString())
                                .setUiElementName(ViewId.cancel_button.toString())
                                .setDescription(UiEvent.dismiss_remove_user_profile_dialog.toString()));
                    }
                });

                final AlertDialog alert = builder.create();
                // The dialog is shown only while the activity is not finishing.
                if (!activity.isFinishing()) {
                    alert.show();
                }
            }
        });

        // The picture fades from 0 to 1 over 1000 ms at once; the text and both buttons start
        // their own 1000 ms fades after 3000 ms.
        AppUtils.fadeIn(profilePicLayout, 0, 1, 1000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.fadeIn(welcomeText, 0, 1, 1000);
                AppUtils.fadeIn(signUpExistingIdBtn, 0, 1, 1000);
                AppUtils.fadeIn(signUpNewIdBtn, 0, 1, 1000);
            }
        }, 3000);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException for any other host. This field is then used by the
        // button handlers, the dialog and the preference read.
        this.activity = (PhoneValidationActivityWallet) context;
    }

    public String getScreenName() {
        return ScreenName.existing_user_screen.toString();
    }

}
