/*
 * Email step of the profile form. When the login mode is not email sign-up, the field is prefilled
 * from stored user data or the saved email; otherwise it is cleared. A text watcher enables Next
 * for any non-empty text, but the format is checked only when Next is tapped. An empty or invalid
 * address shows a toast; a valid one is logged, reported to the host as NEXT_BUTTON and saved to
 * preferences.
 */
package lanvivel.commons.social.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import lanvivel.commons.R;
import lanvivel.commons.model.server.UserDataModel;

import unnamed.AnalyticsAction;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BaseToastFragment;
import unnamed.EventParamsBuilder;
import unnamed.ScreenName;
import unnamed.UiEvent;
import unnamed.ViewId;

/**
 * A simple fragment subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ProfileEmailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProfileEmailFragment extends BaseToastFragment {

    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    /**
     * Starts empty and is assigned only in non-email login mode, so it decides whether Next starts
     * enabled.
     */
    private String email = "";
    private ProfileActivityWallet context;

    public ProfileEmailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ProfileEmailFragment.
     */
    public static ProfileEmailFragment newInstance() {
        return new ProfileEmailFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.logEvent(AnalyticsAction.kh_open.toString(), EventParamsBuilder.create().setScreenName(getScreenName()));
    }

    public String getScreenName() {
        return unnamed.ScreenName.profile_email_screen.toString();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_email, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews(view);

    }

    private void initViews(View view) {

        // Shows the up arrow as soon as this step's view is built.
        context.showBackButton();

        final TextInputLayout emailTextInputLayout = (TextInputLayout) view.findViewById(R.id.emailTextInputLayout);
        final TextInputEditText emailEditText = (TextInputEditText) view.findViewById(R.id.emailEditText);
        final Button nextButton = (Button) view.findViewById(R.id.nextButton);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty text, then format, then a live listener; after detach
                // a valid tap does nothing.
                if (!emailEditText.getText().toString().isEmpty()) {
                    if(AppUtils.isValidEmail(emailEditText.getText().toString())) {
                        if (mListener != null) {
                            AppUtils.logEvent(AnalyticsAction.kh_tap.toString(),
                                    EventParamsBuilder.create()
                                            .setScreenName(ScreenName.profile_email_screen.toString())
                                            .setUiElementName(ViewId.next_button.toString())
                                            .setDescription(UiEvent.open_gender_screen.toString())
                                            .put(EventParamsBuilder.ParamKey.kh_email.toString(), emailEditText.getText().toString()));
                            // Navigation is requested before the email is saved; both use the
                            // field's text at the moment of the tap.
                            mListener.onNavigationButtonClick(ProfileActivityWallet.NEXT_BUTTON);
                            AppPreferences.saveUserEmail(context, emailEditText.getText().toString());

                        }
                    }else{
                        makeToast(getResources().getString(R.string.string_valid_email), Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    makeToast(getResources().getString(R.string.string_empty_email), Toast.LENGTH_SHORT).show();
                }
            }
        });

        if(!AppPreferences.getLoginMode(context).equalsIgnoreCase("sign_up_mode_email")) {
            //If the user has not signed up by email
            //Retrieve the email if it's available
            UserDataModel userDataModel = AppPreferences.getUserData(context);
            // Stored user data takes priority: if it exists, its email is used even when null or
            // empty, and the saved preference is read only when there is no user data.
            if (userDataModel != null) {
                email = userDataModel.getEmailId();
                emailEditText.setText(email);
            } else {
                email = AppPreferences.getUserEmail(context);
                emailEditText.setText(email);
            }
        }
        else{
            emailEditText.setText("");
        }

        // Enables Next only for a non-empty prefill; otherwise the button keeps its layout state
        // until the watcher runs.
        if(!AppUtils.isNullOrEmpty(email)){
            nextButton.setBackgroundResource(R.drawable.shape_rounded_dark_blue);
            nextButton.setEnabled(true);
        }


        // Added after the prefill, so the setText calls above do not trigger it. Any text, even
        // one character, enables Next; clearing the field disables it.
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                if(cs.length() >= 1){
                    nextButton.setBackgroundResource(R.drawable.shape_rounded_dark_blue);
                    nextButton.setEnabled(true);
                }
                else{
                    nextButton.setBackgroundResource(R.drawable.shape_rounded_disabled);
                    nextButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast runs before the interface check, so a host of any other type fails here with
        // ClassCastException.
        this.context = (ProfileActivityWallet) context;
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
