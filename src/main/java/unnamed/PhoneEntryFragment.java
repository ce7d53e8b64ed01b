/*
 * Collects a dialling code and a phone number, shows which countries match the code, and passes a
 * checked full number to the host's PhoneVerificationListener. onCreateView binds the views, hides
 * the terms controls in the modify scenario, links the terms text, picks the description from the
 * host activity's application type, prefills the number, attaches the watcher and then applies any
 * prefill argument. The watcher reruns updateCountryInfo on every change to the dialling-code
 * field. submitPhoneNumber checks length and terms, builds the number with CountryPhoneUtils,
 * tests it with isValidPhoneNumber and only then calls onPhoneNumberEntered.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.R;
import lanvivel.commons.phonevalid.ui.PhoneValidationActivityWallet;
import lanvivel.commons.phonevalid.ui.TermsAndConditionsActivity;

import java.util.ArrayList;

public class PhoneEntryFragment extends BaseToastFragment {

    private final String TAG = PhoneEntryFragment.class.getSimpleName();
    private EditText phoneNumberEditText;
    private Button submitButton;
    private TextView countryCodeInfoView;
    private PhoneVerificationListener listener;
    private TextView descriptionTextView;
    private EditText isdCodeEditText;
    private PhoneNumberInfo prefillNumber = null;
    private boolean isModifyScenario = false;
    private TextView countryFlagView;
    private CheckBox termsCheckBox;
    private TextView termsTextView;

    /**
     * Despite its name, this watcher is attached to isdCodeEditText, so it reacts to changes of
     * the dialling code, not of the number.
     */
    private TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateCountryInfo(editable.toString());
        }
    };


    /**
     * Both factories store the modify flag; this one has no prefill, so the fields start from the
     * device or session number.
     */
    public static PhoneEntryFragment newInstance(boolean isModify) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is-modify-phone-number-scenario", isModify);

        PhoneEntryFragment fragment = new PhoneEntryFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The PhoneNumberInfo is stored as Serializable and read back in onCreateView to fill both
     * fields.
     */
    public static PhoneEntryFragment newInstance(PhoneNumberInfo phoneNumberInfo, boolean isModify) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("prefill-phone-number", phoneNumberInfo);
        bundle.putBoolean("is-modify-phone-number-scenario", isModify);

        PhoneEntryFragment fragment = new PhoneEntryFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (PhoneVerificationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement the Interface "
                    + PhoneVerificationListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    { View rootView = inflater.inflate(R.layout.fragment_validation, container, false);
        submitButton = (Button) rootView.findViewById(R.id.phone_valid_submit);
        phoneNumberEditText = (EditText) rootView.findViewById(R.id.phone_valid_editText);
        isdCodeEditText = (EditText) rootView.findViewById(R.id.phone_valid_isdcode);
        countryCodeInfoView = (TextView) rootView.findViewById(R.id.phone_valid_countrycode_info);
        countryFlagView = (TextView) rootView.findViewById(R.id.country_flag);
        termsCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_terms);
        termsTextView = (TextView) rootView.findViewById(R.id.terms_textview);
        // Requires arguments, as set by either newInstance. A fragment built without a bundle
        // would fail here on null.
        isModifyScenario = getArguments().getBoolean("is-modify-phone-number-scenario");
        if (isModifyScenario) {
            // Pre-checking the hidden box lets submitPhoneNumber pass its terms check in the
            // modify scenario.
            termsCheckBox.setChecked(true);
            termsCheckBox.setVisibility(View.GONE);
            termsTextView.setVisibility(View.GONE);
        }
        // The span runs from the first "Terms" in the string to its end. The string must contain
        // "Terms", because indexOf returns -1 otherwise and setSpan rejects a negative start.
        SpannableString termsSpannable = new SpannableString(getString(R.string.social_sign_up_terms));
        termsSpannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppUtils.logEvent(AnalyticsEvent.TAP, "T&C link", "C2_EnterPhone", "fragment");
                Intent i = new Intent(getActivity(), TermsAndConditionsActivity.class);
                startActivity(i);
            }
        }, getString(R.string.social_sign_up_terms).indexOf("Terms"), getString(R.string.social_sign_up_terms).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsTextView.setText(termsSpannable);
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        descriptionTextView = (TextView) rootView.findViewById(R.id.phone_valid_description);

        // The host must be a PhoneValidationActivityWallet or this cast throws. Application types
        // other than these two keep the layout's own description text.
        if (((PhoneValidationActivityWallet)getActivity()).getApplicationType()== CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {
            descriptionTextView.setText(getString(R.string.phone_valid_desc));
        }
        else if (((PhoneValidationActivityWallet)getActivity()).getApplicationType()== CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET) {
            descriptionTextView.setText(getString(R.string.phone_valid_desc_clovenet));
        }
        // Set last, so in the modify scenario this text replaces the one chosen by application
        // type.
        if (isModifyScenario)
            descriptionTextView.setText(getString(R.string.register_with_new_number));

        String phoneNumber = null;
        try {
            phoneNumber = getLocalPhoneNumber();
            // The device number is used only if exactly 10 characters remain after
            // getLocalPhoneNumber drops two. For example, "919876543210" becomes "9876543210",
            // which is used; any other length falls back to the session number. Any exception
            // leaves the field unfilled.
            if (phoneNumber != null && !phoneNumber.equals("") && phoneNumber.length()==10) {
                phoneNumberEditText.setText(phoneNumber);
            }
            else{
                phoneNumber=UserSession.getInstance().getPhoneOwnerInfo().getLocalPhoneNumber();
                if (phoneNumber != null && !phoneNumber.equals("")) {
                    phoneNumberEditText.setText(phoneNumber);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Removing first keeps a second onCreateView on the same instance from attaching the same
        // watcher twice.
        isdCodeEditText.removeTextChangedListener(phoneTextWatcher);
        isdCodeEditText.addTextChangedListener(phoneTextWatcher);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent(AnalyticsEvent.TAP, "Phone_Submit", "C2_EnterPhone", "fragment");
                submitPhoneNumber();
            }
        });

        // The watcher is already attached, so setting a prefilled dialling code below triggers
        // updateCountryInfo for it.
        if (getArguments() != null) {
            Bundle args = getArguments();
            if (args.containsKey("prefill-phone-number")) {
                prefillNumber = (PhoneNumberInfo) args.getSerializable("prefill-phone-number");

                if (prefillNumber != null) {
                    isdCodeEditText.setText(prefillNumber.getCountryCode());
                    phoneNumberEditText.setText(prefillNumber.getPhoneNumber());
                }
            }

            if (args.containsKey("is-modify-phone-number-scenario")) {
                // The view setup above already used the flag read earlier, so this only refreshes
                // the field.
                isModifyScenario = args.getBoolean("is-modify-phone-number-scenario");
            } else {
                isModifyScenario = false;
            }
        }

        return rootView;
    }

    private void submitPhoneNumber() {
        String phoneNumber = phoneNumberEditText.getText().toString();
        String isdCode = isdCodeEditText.getText().toString();

        // Counts raw characters, spaces included, before any normalisation; the message has 15
        // appended to it.
        if (phoneNumber.length() > 15) {
            showToast( getString(R.string.max_didgits_allowed) + 15);
            phoneNumberEditText.requestFocus();
            return;
        }
        if (!termsCheckBox.isChecked()) {
            showToast(getString(R.string.please_agree_terms));
            return;
        }
        try {
            // Runs only after the length and terms checks. Empty input or a build failure arrives
            // here as InvalidPhoneException.
            String validPhoneNumber = CountryPhoneUtils.getValidPhoneNumber(getActivity(), isdCode, phoneNumber);
            if(!isValidPhoneNumber(validPhoneNumber)){
                showToast(String.format(getString(R.string.invalid_phone_number),validPhoneNumber));
                phoneNumberEditText.setText("");
                phoneNumberEditText.requestFocus();
                return;
            }
            // The listener gets the joined number plus the raw code and number as typed, with an
            // empty third value.
            listener.onPhoneNumberEntered(validPhoneNumber, new PhoneNumberInfo(isdCode, phoneNumber, ""));
        } catch (InvalidPhoneException ex) {
            showToast(ex.getErrorMessage());
            phoneNumberEditText.setText("");
            phoneNumberEditText.requestFocus();

        } catch (Exception ex) {
            phoneNumberEditText.setText("");
            phoneNumberEditText.requestFocus();

        }
    }

    /**
     * After trimming, a "+91" number needs a first digit of 7 to 9 and exactly ten digits in all.
     * Every number needs "+", a non-zero digit and 7 to 14 more digits, so 8 to 15 digits in
     * total. "+919876543210" passes both checks; "+916876543210" fails the first. The builder adds
     * no "+", so the result passes only if the typed code carries one, as in "+91".
     */
    public static boolean isValidPhoneNumber(String number) {
        if (number == null || number.trim().isEmpty()) {
            return false;
        }

        number = number.trim();

        if (number.startsWith("+91")) {
            if (!number.matches("\\+91[7-9][0-9]{9}")) {
                return false;
            }
        }

        if (!number.matches("^\\+[1-9]([0-9]){6,13}[0-9]$")) {
            return false;
        }
        return true;
    }

    private void showToast(String message) {
        makeToast(message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows "not recognized" when no country matches, "Country code X - name" for one match, and
     * the names joined by commas for several.
     */
    private void updateCountryInfo(String isdCode) {
        ArrayList<String> countryNameList = CountryPhoneUtils.getCountryNamesForIsd(getActivity(), isdCode);
        if (countryNameList.isEmpty()) {
            countryCodeInfoView.setText(String.format(getString(R.string.country_not_recognized), isdCode.trim()));
            countryCodeInfoView.setVisibility(View.VISIBLE);
        } else if(countryNameList.size() == 1){
            countryCodeInfoView.setText(String.format("Country code %s - %s", isdCode, countryNameList.get(0)));
            countryCodeInfoView.setVisibility(View.VISIBLE);
        }
        else {
            countryCodeInfoView.setText(String.format("Country code %s - %s", isdCode, TextUtils.join(",", countryNameList)));
            countryCodeInfoView.setVisibility(View.VISIBLE);
        }

        ArrayList<String> isoCodeList = CountryPhoneUtils.getIsoCodesForIsd(getActivity(), isdCode);
        if (isoCodeList.isEmpty()) {
            countryFlagView.setText("");
            countryFlagView.setCompoundDrawables(null, null, null, null);
        } else {
            try {
                // For code "1" this yields only "USA"; for other codes an empty list makes get(0)
                // throw, which the catch turns into "not recognized".
                ArrayList<String> countryList=CountryPhoneUtils.getCountryNamesForUnCode(getActivity(), isdCode);
                countryFlagView.setText(countryList.get(0));
                Drawable flag = CountryPhoneUtils.getFlagDrawable(getActivity(), isoCodeList.get(
                        isdCode.equals("1") ? 2 : 0).toLowerCase());
                countryFlagView.setCompoundDrawablesWithIntrinsicBounds(flag, null, null, null);
            } catch (Exception ex) {
                ex.printStackTrace();
                countryFlagView.setText("");
                countryFlagView.setCompoundDrawables(null, null, null, null);

                countryCodeInfoView.setText(String.format(getString(R.string.country_not_recognized), isdCode.trim()));
                countryCodeInfoView.setVisibility(View.VISIBLE);
            }
        }
    }

    private String getDevicePhoneNumber() {
        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null or an empty string, and it throws SecurityException
        // without phone-state permission; the caller's catch absorbs that.
        return tMgr.getLine1Number();
    }

    private String getLocalPhoneNumber() {
        String phoneNumber = getDevicePhoneNumber();

        // Drops the first two characters of any longer number; null, or a number of two characters
        // or fewer, gives null.
        if (phoneNumber != null && phoneNumber.length() > 2) {
            //remove isdCode
            return phoneNumber.substring(2);
        }

        return null;
    }
}
