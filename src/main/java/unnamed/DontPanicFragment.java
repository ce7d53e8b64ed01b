package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lanvivel.commons.R;

/**
 * The alarm screen's second step, once the alarm is stopped: where the person in panic was, and a
 * button that opens the panic's details. The host must be a PanicFlowListener.
 */
public class DontPanicFragment extends BaseFragment {

    public String getFragmentTag() {
        return DontPanicFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dont_panic, container, false);
        final PanicFlowListener listener = (PanicFlowListener) getActivity();
        PanicAlert alert = listener.getPanicReport();
        ((TextView) view.findViewById(R.id.dont_panic_message_tv)).setText(
                getString(R.string.dont_panic_message, alert.getUserName(), alert.getAddress()));
        view.findViewById(R.id.dont_panic_show_details_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showPanicDetails();
            }
        });
        return view;
    }
}
