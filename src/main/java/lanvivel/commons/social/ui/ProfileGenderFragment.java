/*
 * Shows a two-choice gender picker in the profile setup flow, hosted by ProfileActivityWallet,
 * which must also implement OnFragmentInteractionListener. onAttach stores the host as both
 * context and listener, and onViewCreated then calls initViews. initViews loads the current gender
 * from the stored UserDataModel or from preferences, normalizes the stored preference, and wires
 * the icon and Next handlers. Tapping an icon highlights it, saves the localized string to
 * preferences and enables Next. Next logs an analytics tap with the gender and asks the host to
 * advance. The gender and selectedGender fields are shared between initViews and its click
 * handlers, and they outlive each view the fragment inflates.
 */
package lanvivel.commons.social.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.R;
import lanvivel.commons.model.server.UserDataModel;

import unnamed.AnalyticsAction;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BaseToastFragment;
import android.support.v4.content.ContextCompat;
import unnamed.EventParamsBuilder;
import unnamed.ScreenName;
import unnamed.UiEvent;
import unnamed.ViewId;

public class ProfileGenderFragment extends BaseToastFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Holds the gender loaded in initViews exactly as stored (for example "M", "F" or a localized
     * string) until an icon tap replaces it with the localized string. Next refuses to advance
     * while it is null or empty.
     */
    private String gender;
    /**
     * Only the icon click handlers set this, so it is null on a new instance. Because fields
     * survive view recreation, a later initViews on the same instance restores the highlighted
     * choice from it.
     */
    private String selectedGender;
    /**
     * Host activity captured in onAttach and used for preferences, colors and the back button, so
     * it is only usable after attach.
     */
    private ProfileActivityWallet context;
    private OnFragmentInteractionListener mListener;

    public ProfileGenderFragment() {
        // Required empty public constructor
    }

    public static ProfileGenderFragment newInstance() {
        return new ProfileGenderFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs an open event each time the fragment starts, so coming back to this screen logs
        // another one.
        AppUtils.logEvent(AnalyticsAction.kh_open.toString(), EventParamsBuilder.create().setScreenName(getScreenName()));
    }

    public String getScreenName() {
        return ScreenName.profile_gender_screen.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_gender, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews(view);
        // This step shows the host's back button, while the name step hides it.
        context.showBackButton();
    }

    private void initViews(View view) {
        final Button nextButton = view.findViewById(R.id.nextButton);

        // A stored UserDataModel takes precedence. The preference value is read only when no model
        // is stored, so a null gender inside the model is used as is rather than falling back.
        UserDataModel userDataModel = AppPreferences.getUserData(context);
        if (userDataModel != null) {
            gender = userDataModel.getGender();
        } else {
            gender = AppPreferences.getUserGender(context);
        }

        // The handlers save these localized labels and the normalization below compares against
        // them, so the stored value depends on the current locale.
        final String male = getResources().getString(R.string.string_male);
        final String female = getResources().getString(R.string.string_female);
        final TextView maleTextView = view.findViewById(R.id.maleTextView);
        final TextView femaleTextView = view.findViewById(R.id.femaleTextView);
        final ImageView femaleImageView = view.findViewById(R.id.femaleImageView);
        final ImageView maleImageView = view.findViewById(R.id.maleImageView);

        // male click
        View.OnClickListener onMaleClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Updates the field, the preference and the highlight together. The female handler
                // mirrors this with the drawables and colors swapped.
                gender = male;
                AppPreferences.saveUserGender(context, male);
                maleImageView.setImageResource(R.drawable.gender_male_solid);
                femaleImageView.setImageResource(R.drawable.gender_female_hollow);
                maleTextView.setTextColor(ContextCompat.getColor(context, R.color.wallet_dark_blue));
                femaleTextView.setTextColor(ContextCompat.getColor(context, R.color.wallet_grey_1));

                nextButton.setEnabled(true);
                nextButton.setBackgroundResource(R.drawable.shape_rounded_dark_blue);
                selectedGender = male;
            }
        };
        maleImageView.setOnClickListener(onMaleClicked);

        // female click
        femaleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gender = female;
                AppPreferences.saveUserGender(context, female);
                maleImageView.setImageResource(R.drawable.gender_male_hollow);
                femaleImageView.setImageResource(R.drawable.gender_female_solid);
                maleTextView.setTextColor(ContextCompat.getColor(context, R.color.wallet_grey_1));
                femaleTextView.setTextColor(ContextCompat.getColor(context, R.color.wallet_dark_blue));

                nextButton.setEnabled(true);
                nextButton.setBackgroundResource(R.drawable.shape_rounded_dark_blue);
                selectedGender = female;
            }
        });

        // next button click
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // Advancing needs both a listener and a non-empty gender. Without a listener
                    // the user sees the generic error toast instead of the empty-gender one.
                    if (gender != null && !AppUtils.isNullOrEmpty(gender)) {
                        AppUtils.logEvent(AnalyticsAction.kh_tap.toString(),
                                EventParamsBuilder.create()
                                        .setScreenName(ScreenName.profile_gender_screen.toString())
                                        .setUiElementName(ViewId.next_button.toString())
                                        .setDescription(UiEvent.open_dob_screen.toString())
                                        .put(EventParamsBuilder.ParamKey.kh_gender.toString(), gender)
                        );
                        // The host decides what NEXT_BUTTON leads to.
                        mListener.onNavigationButtonClick(ProfileActivityWallet.NEXT_BUTTON);
                    } else {
                        makeToast(getString(R.string.empty_gender), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    makeToast(getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // store the known gender as the localized male/female string
        if (!AppUtils.isNullOrEmpty(gender)) {
            // A stored value of "M" or the localized male string maps to male, "F" or the female
            // string to female; any other value (e.g. "won't say") is kept. This runs on every
            // view creation and rewrites the stored gender.
            if (gender.equalsIgnoreCase("M") || gender.equalsIgnoreCase(male)) {
                AppPreferences.saveUserGender(context, male);
            } else if (gender.equalsIgnoreCase("F") || gender.equalsIgnoreCase(female)) {
                AppPreferences.saveUserGender(context, female);
            }
        }

        // Example: on a fresh instance with a stored gender of "M", selectedGender is still null,
        // so control reaches the else branch. Next starts disabled, and no highlight is applied
        // here until the user taps an icon.
        if (!AppUtils.isNullOrEmpty(selectedGender)) {
            if (selectedGender.equalsIgnoreCase("M") || selectedGender.equalsIgnoreCase(male)) {
                maleImageView.setImageResource(R.drawable.gender_male_solid);
                femaleImageView.setImageResource(R.drawable.gender_female_hollow);
                maleTextView.setTextColor(ContextCompat.getColor(context, R.color.wallet_dark_blue));
                femaleTextView.setTextColor(ContextCompat.getColor(context, R.color.wallet_grey_1));
                // Resaves the localized value so the preference matches the highlighted icon.
                AppPreferences.saveUserGender(context, male);
            } else {
                // Any selectedGender that is not male is shown as female. The handlers only ever
                // assign one of the two localized strings.
                maleImageView.setImageResource(R.drawable.gender_male_hollow);
                femaleImageView.setImageResource(R.drawable.gender_female_solid);
                maleTextView.setTextColor(ContextCompat.getColor(context, R.color.wallet_grey_1));
                femaleTextView.setTextColor(ContextCompat.getColor(context, R.color.wallet_dark_blue));
                AppPreferences.saveUserGender(context, female);
            }
            nextButton.setEnabled(true);
            nextButton.setBackgroundResource(R.drawable.shape_rounded_dark_blue);
        } else {
            // A disabled button receives no clicks, so the empty-gender check in the Next handler
            // acts as a second guard.
            nextButton.setEnabled(false);
            nextButton.setBackgroundResource(R.drawable.shape_rounded_disabled);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast runs before the instanceof check, so the host must be a ProfileActivityWallet.
        // The check then also requires it to implement the listener interface, or attach fails
        // with a RuntimeException.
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
        // Once the listener is cleared, a later Next tap shows the generic error toast instead of
        // calling into a detached host.
        mListener = null;
    }

}
