/*
 * Shows the number being verified and collects an OTP, passing it to the host activity's
 * PhoneVerificationListener when the user submits or when an OtpReceivedEvent arrives on the Otto
 * bus. onAttach casts the activity to the listener. onCreateView reads the number argument, binds
 * the views, registers on the bus and starts the countdown through setupViews, and onDestroyView
 * cancels the timer and unregisters. If the countdown ends with no SMS OTP, the resend controls
 * appear, and resend calls onResetVerification.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.R;
import com.squareup.otto.Subscribe;

public class OtpVerificationFragment extends BaseToastFragment {
    private final String TAG = OtpVerificationFragment.class.getSimpleName();
    private TextView phoneNumberView;
    private EditText otpEditText;
    private Button submitButton;
    private String phoneNumber;
    /**
     * 60 * 1000 = 60000 ms; with the 1000 ms tick, the label counts down roughly from 59 to 0.
     */
    private final int timeoutMillis = 60 * 1000;
    private final int tickIntervalMillis = 1000;
    private TextView timerTextView;
    PhoneVerificationListener listener;
    private boolean isOtpReceived = false;
    private Button resendButton;
    private TextView resendDescriptionView;
    private final CountDownTimer countDownTimer = new CountDownTimer(timeoutMillis, tickIntervalMillis) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 42999 ms remaining shows as 42.
            String timerString = getResources().getString(R.string.phone_verify_code_timer, millisUntilFinished / 1000);
            timerTextView.setText(timerString);
        }

        @Override
        public void onFinish() {
            // Only the bus event sets isOtpReceived. An OTP typed and submitted by hand still
            // leaves the resend controls to appear when time runs out.
            if (!isOtpReceived) {
                timerTextView.setText(R.string.sms_otp_not_received);
                resendButton.setVisibility(View.VISIBLE);
                resendDescriptionView.setVisibility(View.VISIBLE);
            }
        }
    };
    private String pendingText = "";

    public static OtpVerificationFragment newInstance() {
        return new OtpVerificationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // newInstance sets no arguments, so the number shows only if the caller supplies a bundle
        // with this key. Otherwise phoneNumber stays null and the label is set to null.
        if (getArguments() != null) {
            phoneNumber =
                    getArguments().getString("CLoveAppValidPhoneNo", "");
        }

        View rootView = inflater.inflate(R.layout.fragment_verification, container, false);
        phoneNumberView = (TextView) rootView.findViewById(R.id.phone_verify_number_tv);
        otpEditText = (EditText) rootView.findViewById(R.id.phone_verify_code);
        timerTextView = (TextView) rootView.findViewById(R.id.phone_verify_timer);
        submitButton = (Button) rootView.findViewById(R.id.phone_verification_submit);
        resendDescriptionView = (TextView)rootView.findViewById(R.id.phone_verify_resend_otp_description);
        resendButton = (Button)rootView.findViewById(R.id.phone_verification_resend_otp_button);
        // Kept hidden until the countdown finishes without an SMS OTP.
        resendButton.setVisibility(View.GONE);
        resendDescriptionView.setVisibility(View.GONE);
        // Paired with the unregister in onDestroyView, so the fragment receives bus events only
        // while its view exists.
        BusProvider.getInstance().getBus().register(this);
        setupViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (countDownTimer != null) {
            // Stops onTick and onFinish from touching views that belong to a destroyed view
            // hierarchy.
            countDownTimer.cancel();
        }
        BusProvider.getInstance().getBus().unregister(this);
    }

    private void setupViews() {
        phoneNumberView.setText(phoneNumber);

        submitButton.setEnabled(true);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otp = otpEditText.getText().toString();

                // An empty OTP only shows a toast; the listener is not called.
                if (AppUtils.isNullOrEmpty(otp)) {
                    makeToast(getResources().getString(R.string.empty_otp), Toast.LENGTH_SHORT).show();
                } else {
                    AppUtils.logEvent(AnalyticsEvent.TAP, "OTP Submit", "C3_verifyPhone", "fragment");
                    listener.onOtpSubmitted(otp);
                }
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent(AnalyticsEvent.TAP, "Resend OTP", "C3_verifyPhone", "fragment");
                listener.onResetVerification();
            }
        });

        countDownTimer.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Runs before onCreateView, so listener is set by the time any button or bus event
            // uses it.
            listener = (PhoneVerificationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement the Interface");
        }
    }

    @Subscribe
    public void onOTPReceivedFromSMS(OtpReceivedEvent event) {
        this.isOtpReceived = true;
        submitButton.setEnabled(true);
        otpEditText.setText(event.getOtp());
        listener.onOtpSubmitted(event.getOtp());
    }
}
