/*
 * Shows the OTP entry screen for the number passed in arguments and runs a 30-second countdown
 * that enables a resend link when it ends. The code reaches the host's PhoneVerificationListener
 * through the next button, through the keyboard's Done action, or through an Otto bus event
 * carrying a six-character code, which is submitted without user action. The single OtpEditText
 * controls the next button by its length. The fragment's own TextWatcher methods handle six
 * separate digit fields: they move focus forward and show next only when all six are filled. Bus
 * registration and the timer run from view creation until onDestroyView.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.R;
import lanvivel.commons.phonevalid.ui.OtpEditText;
import com.squareup.otto.Subscribe;

/***
 * This UI is displayed when user enters OTP for the login/sign up
 * flow
 */
public class EnterOtpFragment extends BaseToastFragment implements TextWatcher {

    /**
     * 30000 ms in total with 1000 ms ticks gives about 30 updates of the timer label before
     * onFinish.
     */
    private final int timeoutMillis = 30000;
    private final int tickMillis = 1000;
    private final CountDownTimer countDownTimer;
    private OtpEditText otpEntryView;
    private EditText firstDigitField;
    private EditText secondDigitField;
    private EditText thirdDigitField;
    private EditText fourthDigitField;
    private EditText fifthDigitField;
    private EditText sixthDigitField;
    private TextView resendView;
    private PhoneVerificationListener listener;
    private InputMethodManager inputMethodManager;
    private boolean otpAutoFilled;
    private ImageView nextButton;
    private TextView timerView;
    /**
     * Set in onAttach and used for colours and for the input method service, so those calls need
     * the fragment to be attached.
     */
    private Context context;
    private String phoneNumber = "";

    public EnterOtpFragment() {

        // One timer per fragment instance. It is started in onViewCreated and cancelled in onDestroyView;
        // onTick reads resources and timerView, so it must not run while detached.
        this.countDownTimer = new CountDownTimer(timeoutMillis, tickMillis) {

            public void onTick(final long millisUntilFinished) {
                // Integer division drops the fraction, so 29400 ms left shows as 29.
                final String tickString = getResources().getString(R.string.phone_verify_code_timer, millisUntilFinished / 1000);
                timerView.setText(tickString);
            }

            @Override
            public void onFinish() {
                // Resend becomes usable only here, after the full countdown.
                timerView.setText(R.string.sms_otp_not_received);
                resendView.setTextColor(ContextCompat.getColor(context, R.color.black_color));
                resendView.setEnabled(true);
            }
        };
    }

    //Get an instance of the class
    public static EnterOtpFragment newInstance() {
        return new EnterOtpFragment();
    }

    /**
     * Used as the screen name for the open event logged in onStart.
     */
    public String getScreenName() {
        return ScreenName.enter_otp_screen.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration here is undone in onDestroyView.
        BusProvider.getInstance().getBus().register(this);
        return inflater.inflate(R.layout.fragment_enter_otp2, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.logEvent(AnalyticsAction.kh_open.toString(), EventParamsBuilder.create()
                .setScreenName(getScreenName()));
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getArguments() != null) {
            // Read from the "CLoveAppValidPhoneNo" argument, defaulting to an empty string. The
            // value appears in the sent-to label and is passed with resend requests.
            phoneNumber = getArguments().getString("CLoveAppValidPhoneNo", "");
        }
        timerView = (TextView) view.findViewById(R.id.phoneTimerTextView);
        firstDigitField = (EditText) view.findViewById(R.id.otpFirstDigitEditText);
        secondDigitField = (EditText) view.findViewById(R.id.otpSecondDigitEditText);
        thirdDigitField = (EditText) view.findViewById(R.id.otpThirdDigitEditText);
        fourthDigitField = (EditText) view.findViewById(R.id.otpFourthDigitEditText);
        fifthDigitField = (EditText) view.findViewById(R.id.otpFifthDigitEditText);
        sixthDigitField = (EditText) view.findViewById(R.id.otpSixthDigitEditText);
        nextButton = (ImageView) view.findViewById(R.id.nextImageView);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOtp();
            }
        });
        resendView = (TextView) view.findViewById(R.id.resendOtpTextView);
        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(ScreenName.enter_otp_screen.toString())
                        .setUiElementName(ViewId.resend_otp.toString())
                        .setDescription(UiEvent.open_enter_otp_screen.toString()));

                // Asks the host to resend to the same number, then greys out and disables the
                // link. Only onFinish enables it again, and the timer starts once per view, so the
                // link stays disabled until the view is created again.
                listener.resendOtp(phoneNumber);

                resendView.setTextColor(ContextCompat.getColor(context, R.color.wallet_white_faded));
                resendView.setEnabled(false);
            }
        });
        final TextView enterOtpLabelTextView = (TextView) view.findViewById(R.id.enterOtpLabelTextView);
        // otp_sent is used as a format string, with the number as its argument.
        enterOtpLabelTextView.setText(String.format(getResources().getString(R.string.otp_sent), phoneNumber));
        countDownTimer.start();
        otpEntryView = (OtpEditText) view.findViewById(R.id.txt_pin_entry);
        otpEntryView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Next appears only at exactly six characters: "12345" hides it and "123456" shows
                // it.
                if (s.length() == 6) {
                    nextButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.GONE);
                }
            }
        });
        // Uses the context saved in onAttach; the manager is kept so submitOtp can hide the
        // keyboard.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        otpEntryView.requestFocus();
        otpEntryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitOtp();
                }
                // Returning false lets the keyboard's default Done handling run after submitOtp.
                return false;
            }
        });
    }

    /**
     * call back from the listener
     */
    private void submitOtp() {
        final String otpText = otpEntryView.getText().toString();
        // Only empty input is rejected, so Done can submit fewer than six characters even though
        // the next button needs exactly six.
        if (AppUtils.isNullOrEmpty(otpText)) {
            makeResourceToast(R.string.empty_otp, Toast.LENGTH_SHORT).show();
            return;
        }
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(otpEntryView.getWindowToken(), 0);
        }
        listener.onOtpSubmitted(otpText);
    }

    @Subscribe
    public void onOTPReceivedFromSMS(OtpReceivedEvent event) {
        // Codes of any other length are ignored. A six-character code is put in the field, which
        // also shows next through the watcher, and is submitted at once.
        if (event.getOtp().length() == 6) {
            otpAutoFilled = true;
            otpEntryView.setText(event.getOtp());
            listener.onOtpSubmitted(event.getOtp());
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Kept for the timer's onFinish and the resend colour change, both of which run after
        // attach.
        this.context = context;
        try {
            // The host must implement PhoneVerificationListener; otherwise onAttach throws.
            listener = (PhoneVerificationListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement the Interface");
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here stops onTick and onFinish from touching views of a destroyed layout.
        countDownTimer.cancel();
        BusProvider.getInstance().getBus().unregister(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * The focused digit field decides the step. A non-empty edit moves focus to the next field and
     * rechecks the button; an empty edit hides it. The sixth field has no next field, so it only
     * rechecks.
     */
    @Override
    public void afterTextChanged(Editable s) {

        /**
         * Auto forwarding code.
         * Checking the focus and forward them
         */
        if (firstDigitField.hasFocus()) {
            if (s.length() > 0) {
                secondDigitField.requestFocus();
                updateNextButtonVisibility();
            } else {
                nextButton.setVisibility(View.GONE);
            }
        } else if (secondDigitField.hasFocus()) {
            if (s.length() > 0) {
                thirdDigitField.requestFocus();
                updateNextButtonVisibility();
            } else {
                nextButton.setVisibility(View.GONE);
            }
        } else if (thirdDigitField.hasFocus()) {
            if (s.length() > 0) {
                fourthDigitField.requestFocus();
                updateNextButtonVisibility();
            } else {
                nextButton.setVisibility(View.GONE);
            }
        } else if (fourthDigitField.hasFocus()) {
            if (s.length() > 0) {
                fifthDigitField.requestFocus();
                updateNextButtonVisibility();
            } else {
                nextButton.setVisibility(View.GONE);
            }
        } else if (fifthDigitField.hasFocus()) {
            if (s.length() > 0) {
                sixthDigitField.requestFocus();
                updateNextButtonVisibility();
            } else {
                nextButton.setVisibility(View.GONE);
            }
        } else if (sixthDigitField.hasFocus()) {
            if (s.length() > 0) {
                // Next is made visible first; updateNextButtonVisibility then hides it again if
                // any earlier field is still empty.
                nextButton.setVisibility(View.VISIBLE);
                updateNextButtonVisibility();
            } else {
                nextButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * this will update visibility of the next fab button
     */
    private void updateNextButtonVisibility() {
        // Next shows only when getOtpText returns a full code, so a single empty digit field hides
        // it.
        if (!AppUtils.isNullOrEmpty(getOtpText())) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }
    }

    /**
     * utility method for getting otp text
     *
     * @return otp text
     */
    private String getOtpText() {
        final String firstDigit = firstDigitField.getText().toString().trim();
        final String secondDigit = secondDigitField.getText().toString().trim();
        final String thirdDigit = thirdDigitField.getText().toString().trim();
        final String fourthDigit = fourthDigitField.getText().toString().trim();
        final String fifthDigit = fifthDigitField.getText().toString().trim();
        final String sixthDigit = sixthDigitField.getText().toString().trim();
        final String otp = firstDigit + secondDigit + thirdDigit + fourthDigit + fifthDigit + sixthDigit;
        // If any of the six fields is empty, the whole result is "": fields "1","2","","4","5","6"
        // give "" rather than "12456".
        if (AppUtils.isNullOrEmpty(firstDigit) || AppUtils.isNullOrEmpty(secondDigit) || AppUtils.isNullOrEmpty(thirdDigit) || AppUtils.isNullOrEmpty(fourthDigit) || AppUtils.isNullOrEmpty(fifthDigit) || AppUtils.isNullOrEmpty(sixthDigit)) {
            return "";
        }
        return otp;
    }

}
