/*
 * Builds the first alarm step from the host activity: the panic report supplies the name of the
 * person in panic, and the stop button hands control back to the host through finishOnboarding.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lanvivel.commons.R;

/**
 * The alarm screen's first step: who needs help, and a button that stops the alarm. The host must
 * be a PanicFlowListener.
 */
public class NoPanicFragment extends BaseFragment {

    public String getFragmentTag() {
        return NoPanicFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_panic, container, false);
        // The host is cast once here, so a host that is not a PanicFlowListener fails with a
        // ClassCastException as soon as the view is built.
        final PanicFlowListener listener = (PanicFlowListener) getActivity();
        ((TextView) view.findViewById(R.id.no_panic_message_tv)).setText(
                getString(R.string.needs_your_help, listener.getPanicReport().getUserName()));
        view.findViewById(R.id.no_panic_stop_alarm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.finishOnboarding();
            }
        });
        return view;
    }
}
