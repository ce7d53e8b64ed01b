package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lanvivel.commons.R;
import lanvivel.commons.phonevalid.ui.PhoneValidationActivityWallet;

/***
 * Success Fragment shown after the OTP is accepted; it hands control
 * back to the activity after a short delay
 */
public class OtpDoneFragment extends BaseFragment {
    private Handler handler = new Handler();

    private PhoneValidationActivityWallet activity;

    //Get an instance of the class
    public static OtpDoneFragment newInstance() {
        return new OtpDoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_otp_done, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The success screen stays for 3.5 s, then the activity finishes with false. onDestroyView
        // removes the callback.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finishWithResult(false);
            }
        }, 3500);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host must be PhoneValidationActivityWallet, or this cast throws when attaching.
        this.activity = (PhoneValidationActivityWallet) context;
    }

}
