/*
 * Shows the name step of the same profile flow: a text field prefilled from stored data and a Next
 * button that advances only when the trimmed text is non-empty. onAttach binds the host activity
 * as both context and listener. onViewCreated then calls initViews, which fills the field, wires
 * Next, and attaches a TextWatcher that toggles the button as the text changes. On Next the typed
 * name is logged, the host is told to advance, and the name is then written to preferences.
 */
package lanvivel.commons.social.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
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

public class ProfileNameFragment extends BaseToastFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Holds the prefilled name. It stays null in email sign-up mode, so the initial enable step
     * below does not run.
     */
    private String name;
    private ProfileActivityWallet context;
    private OnFragmentInteractionListener mListener;

    public ProfileNameFragment() {
        // Required empty public constructor
    }

    public static ProfileNameFragment newInstance() {
        return new ProfileNameFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.logEvent(AnalyticsAction.kh_open.toString(), EventParamsBuilder.create().setScreenName(getScreenName()));
    }

    public String getScreenName() {
        return ScreenName.profile_name_screen.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_name, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews(view);
        // Hides the host's back button on this step.
        context.hideBackButton();
    }

    private void initViews(final View view) {
        final TextInputEditText nameInputEditText = view.findViewById(R.id.nameEditText);
        String loginMode = AppPreferences.getLoginMode(context);
        // Email sign-up starts with an empty field. Other login modes prefill from the stored
        // UserDataModel when one is present, and otherwise from the saved profile name.
        if (loginMode.equalsIgnoreCase("sign_up_mode_email")) {
            nameInputEditText.setText("");
        } else {
            UserDataModel userDataModel = AppPreferences.getUserData(context);
            if (userDataModel != null) {
                name = userDataModel.getName();
                nameInputEditText.setText(name);
            } else {
                name = AppPreferences.getUserProfileName(context);
                nameInputEditText.setText(name);
            }
        }

        try {
            // Places the cursor after any prefilled text. A failure is only printed, so view setup
            // carries on.
            nameInputEditText.setSelection(nameInputEditText.getText().length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        view.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only input is rejected here because of the trim, but the logged and
                // saved name keeps its surrounding spaces.
                if (!nameInputEditText.getText().toString().trim().isEmpty()) {
                    // Without a listener the tap does nothing at all, not even a toast.
                    if (mListener != null) {
                        //Log analytics event
                        AppUtils.logEvent(AnalyticsAction.kh_tap.toString(),
                                EventParamsBuilder.create()
                                        .setScreenName(ScreenName.profile_name_screen.toString())
                                        .setUiElementName(ViewId.next_button.toString())
                                        .setDescription(UiEvent.open_email_screen.toString())
                                        .put(EventParamsBuilder.ParamKey.kh_name.toString(), nameInputEditText.getText().toString())
                        );
                        mListener.onNavigationButtonClick(ProfileActivityWallet.NEXT_BUTTON);
                        // The name is saved only after the navigation call returns.
                        AppPreferences.saveUserProfileName(context, nameInputEditText.getText().toString());
                    }
                } else {
                    makeToast(getResources().getString(R.string.string_empty_name), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // This is the same view that received the click listener above, fetched again as a Button
        // for the enable logic.
        final Button nextButton = view.findViewById(R.id.nextButton);

        // enable the next button when a name is already filled in
        if (!AppUtils.isNullOrEmpty(name)) {
            nextButton.setBackgroundResource(R.drawable.shape_rounded_dark_blue);
            nextButton.setEnabled(true);
        }
        nameInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Length counts spaces. Typing a single space enables Next, and tapping it then
                // fails the trim check and shows the empty-name toast.
                if (charSequence.length() >= 1) {
                    nextButton.setBackgroundResource(R.drawable.shape_rounded_dark_blue);
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setBackgroundResource(R.drawable.shape_rounded_disabled);
                    nextButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a ProfileActivityWallet for the cast, and it must also implement the
        // listener interface, or attach throws.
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
        // After detach, Next taps pass the name check but do nothing further.
        mListener = null;
    }
}
