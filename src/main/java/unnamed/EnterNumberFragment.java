/*
 * Collects a country code and local phone number for the login or sign-up flow and passes a
 * validated number to the host activity. onAttach binds the host as the PhoneVerificationListener.
 * onViewCreated wires a tappable terms and privacy line, a country picker started for a result,
 * and a number field whose length decides whether the send button is enabled. Prefill arguments
 * fill the country code, number and ISO views; the text watcher is attached first, so a prefilled
 * number of four or more characters enables the button at once. Submitting, by button or by the
 * keyboard's Done action, runs submitPhoneNumber, which either calls the listener or clears the
 * field and shows a toast.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.R;
import lanvivel.commons.phonevalid.ui.ChooseCountryCodeActivity;
import lanvivel.commons.phonevalid.ui.TermsAndConditionsActivity;

/**
 * This UI is displayed when user enters his phone number for the login/sign up
 * flow
 */
public class EnterNumberFragment extends BaseToastFragment {

    final String tag = getClass().getSimpleName();
    private PhoneVerificationListener listener;
    private EditText mobileNumberField;
    private TextView countryCodeView;
    private TextView countryIsoView;

    /* true when this fragment is used to change an existing phone number */
    private boolean modifyPhoneNumber = false;

    /**
     * get instance of this class with prefilled phone number info
     *
     * @param phoneNumberInfo prefilled phone number info
     * @param modifyPhoneNumber is this transaction is done to change phone number?
     * @return EnterNumberFragment instance
     */
    public static EnterNumberFragment newInstance(PhoneNumberInfo phoneNumberInfo, boolean modifyPhoneNumber) {
        // The prefill info is stored as a Serializable and read back in onViewCreated under the
        // same key. A null phoneNumberInfo still creates the key, and onViewCreated then skips it
        // through its null check.
        Bundle args = new Bundle();
        args.putSerializable("prefill-phone-number", phoneNumberInfo);
        args.putBoolean("is-modify-phone-number-scenario", modifyPhoneNumber);

        EnterNumberFragment fragment = new EnterNumberFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * get instance of this class for modify phone number
     * @param modifyPhoneNumber is this transaction is done to change phone number?
     * @return EnterNumberFragment instance
     */
    public static EnterNumberFragment newInstanceForModify(boolean modifyPhoneNumber) {

        // No prefill key is set, so the number field and country views keep the values the layout
        // gives them.
        EnterNumberFragment fragment = new EnterNumberFragment();
        Bundle args = new Bundle();
        args.putBoolean("is-modify-phone-number-scenario", modifyPhoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_enter_number2, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        TextView termsTextView = (TextView) view.findViewById(R.id.termsTextView);
        // One string carries both links, so the spans below need it to contain both "Terms" and
        // "Privacy".
        final String termsText = getString(R.string.terms_wallet);
        final SpannableString termsSpannable = new SpannableString(termsText);

        // Opens the terms page only when AppUtils reports a network connection; when offline, it
        // shows a toast and does nothing else.
        ClickableSpan termsClickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (AppUtils.isNetworkAvailable(getContext())) {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                            .setScreenName(ScreenName.mobile_number_verification_screen.toString())
                            .setUiElementName(ViewId.terms_and_condition.toString())
                            .setDescription(UiEvent.open_terms_and_condition_screen.toString()));
                    // The extras carry the page URL, its title, and this class's simple name as
                    // the source.
                    startActivity(new Intent(getActivity(), TermsAndConditionsActivity.class).putExtra("extra_url", "http://static.vendor.example/legal/eula.html").putExtra("extra_title", getResources().getString(R.string.terms_conditions_title)).putExtra("terms_conditions_source", EnterNumberFragment.class.getSimpleName()));
                } else {
                    makeToast(getString(R.string.checkyourinternet), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Removes the link underline; the bold look comes from the separate StyleSpan.
                ds.setUnderlineText(false);
            }
        };
        // The link covers exactly 12 characters starting at the first "Terms". The string must
        // therefore contain "Terms" with at least 7 more characters after it.
        termsSpannable.setSpan(termsClickable, termsText.indexOf("Terms"), termsText.indexOf("Terms") + 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsSpannable.setSpan(new StyleSpan(Typeface.BOLD), termsText.indexOf("Terms"), termsText.indexOf("Terms") + 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Everything from the first "Privacy" to the end of the string is bold and, further down,
        // clickable, so any text after the privacy words is part of that link too.
        termsSpannable.setSpan(new StyleSpan(Typeface.BOLD), termsText.indexOf("Privacy"), termsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Works like the terms link, but opens the privacy page and logs the privacy_policy
        // element.
        ClickableSpan privacyClickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (AppUtils.isNetworkAvailable(getContext())) {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                            .setScreenName(ScreenName.mobile_number_verification_screen.toString())
                            .setUiElementName(ViewId.privacy_policy.toString())
                            .setDescription(UiEvent.open_privacy_policy_screen.toString()));
                    startActivity(new Intent(getActivity(), TermsAndConditionsActivity.class).putExtra("extra_url", "http://static.vendor.example/legal/privacy-policy.html").putExtra("extra_title", getResources().getString(R.string.privacy_policy_title)).putExtra("terms_conditions_source", EnterNumberFragment.class.getSimpleName()));
                } else {
                    makeToast(getString(R.string.checkyourinternet), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        termsSpannable.setSpan(privacyClickable, termsText.indexOf("Privacy"), termsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsTextView.setText(termsSpannable);
        // LinkMovementMethod is what makes the ClickableSpans respond to taps; without it the text
        // only shows the styling.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        LinearLayout countryselect = (LinearLayout) view.findViewById(R.id.countryLayout);
        countryselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(ScreenName.mobile_number_verification_screen.toString())
                        .setUiElementName(ViewId.country_selection_view.toString())
                        .setDescription(UiEvent.open_country_selection_screen.toString()));
                Intent intent = new Intent(getContext(), ChooseCountryCodeActivity.class);
                // Request code 111. onActivityResult does not compare it, so any reply that
                // carries data is treated as the picker's choice.
                startActivityForResult(intent, 111);
            }
        });
        countryCodeView = (TextView) view.findViewById(R.id.countryCodeTextView);
        countryIsoView = (TextView) view.findViewById(R.id.countryISOTextView);
        mobileNumberField = (EditText) view.findViewById(R.id.mobileNoEditText);
        // Places the cursor after any text the layout already holds; a prefill further down
        // replaces the text.
        mobileNumberField.setSelection(mobileNumberField.getText().length());
        final Button sendOtpButton = (Button) view.findViewById(R.id.sendOtpButton);
        sendOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPhoneNumber();
            }
        });
        mobileNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Four characters is the threshold: "9876" enables send and "987" disables it. The
                // keyboard's Done action checks the same limit.
                if (charSequence.length() >= 4) {
                    sendOtpButton.setBackgroundResource(R.drawable.shape_rounded_dark_blue);
                    sendOtpButton.setEnabled(true);
                    // The fade runs on every change while the length stays at four or more, not
                    // only when the button first becomes enabled.
                    AppUtils.fadeIn(sendOtpButton, 0.7f, 1f, 500);
                } else {
                    sendOtpButton.setBackgroundResource(R.drawable.shape_rounded_disabled);
                    // The fade here runs only on the change from enabled to disabled, because
                    // isEnabled is read before setEnabled(false).
                    if (sendOtpButton.isEnabled()) {
                        AppUtils.fadeIn(sendOtpButton, 0.7f, 1f, 500);
                    }
                    sendOtpButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mobileNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done submits only with four or more characters, matching the button's rule;
                // otherwise it shows the validity toast.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mobileNumberField.getText().length() >= 4)
                        submitPhoneNumber();
                    else
                        makeResourceToast(R.string.enter_valid_mobile_no, Toast.LENGTH_SHORT).show();
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // of Done still runs.
                return false;
            }
        });
        if (getArguments() != null) {

            Bundle args = getArguments();

            // Prefill runs after the watcher is attached, so setText here fires onTextChanged and
            // sets the button state to match the prefilled length.
            if (args.containsKey("prefill-phone-number")) {

                final PhoneNumberInfo phoneNumber = (PhoneNumberInfo) args.getSerializable("prefill-phone-number");
                if (phoneNumber != null) {
                    countryCodeView.setText(phoneNumber.getCountryCode());
                    mobileNumberField.setText(phoneNumber.getPhoneNumber());
                    countryIsoView.setText(phoneNumber.getIsoCode());
                }
            }
            // true when the phone number is being changed rather than entered for the first time
            if (args.containsKey("is-modify-phone-number-scenario")) {
                modifyPhoneNumber = args.getBoolean("is-modify-phone-number-scenario");
            } else {
                modifyPhoneNumber = false;
            }
        }
    }

    /**
     * call back for the listener to submit the number
     */
    private void submitPhoneNumber() {
        // Hides the keyboard before validation; the failure paths below show it again.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mobileNumberField.getWindowToken(), 0);
        }
        // All three values are trimmed, so spaces around the number or the code do not reach the
        // validators.
        final String phoneNumber = mobileNumberField.getText().toString().trim();
        final String countryCode = countryCodeView.getText().toString().trim();
        final String isoCode = countryIsoView.getText().toString().trim();
        try {
            // The number checked and passed on is the one CountryPhoneUtils builds from the
            // country code and the local digits, not the raw field text.
            String validMobileNo = CountryPhoneUtils.getValidPhoneNumber(getActivity(), countryCode, phoneNumber);
            if (PhoneEntryFragment.isValidPhoneNumber(validMobileNo)) {
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(ScreenName.mobile_number_verification_screen.toString())
                        .setUiElementName(ViewId.send_otp_button.toString())
                        .setDescription(UiEvent.open_enter_otp.toString())
                        .put(EventParamsBuilder.ParamKey.kh_user_mobile_numnber.toString(), mobileNumberField.getText().toString()));
                // The listener gets the validated number plus a PhoneNumberInfo of the trimmed raw
                // inputs, which is the same shape newInstance accepts for prefill.
                listener.onPhoneNumberEntered(validMobileNo, new PhoneNumberInfo(countryCode, phoneNumber, isoCode));
            } else {
                // Clearing the field also fires the watcher, which disables the send button until
                // four characters are typed again.
                mobileNumberField.setText("");
                makeToast(getResources().getString(R.string.enter_valid_mobile_no), Toast.LENGTH_SHORT).show();
                if (imm != null) {
                    imm.showSoftInput(mobileNumberField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        } catch (InvalidPhoneException e) {
            // Both catch blocks recover the same way: a generic error toast, an empty field, and
            // focus and keyboard returned to the field.
            makeToast(getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
            mobileNumberField.setText("");
            mobileNumberField.requestFocus();
            if (imm != null) {
                imm.showSoftInput(mobileNumberField, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
            makeToast(getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
            mobileNumberField.setText("");
            mobileNumberField.requestFocus();
            if (imm != null) {
                imm.showSoftInput(mobileNumberField, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement PhoneVerificationListener; otherwise the rethrown
            // exception names the interface.
            listener = (PhoneVerificationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement the Interface " + PhoneVerificationListener.class.getSimpleName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Any result with data updates both views, whatever the request or result code. The
            // code extra gets a "+" prefix, so "44" shows as "+44". A result with null data leaves
            // both views unchanged.
            countryIsoView.setText(data.getStringExtra("selected_country_iso_code"));
            countryCodeView.setText("+" + data.getStringExtra("selected_country_code"));
            }
        }
    }
