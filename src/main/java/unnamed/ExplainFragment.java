/*
 * Builds the panel from the arguments set by newInstance, a serialized panic alert and a flag for
 * the continue button, which onCreateView reads back under the same keys. The title names the
 * alert's user, and a tap on the continue button tells the host activity that the explanation is
 * done.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lanvivel.commons.R;

/**
 * Under the panic explanation: who needs help, and (when asked for) the button that goes on to the
 * panic. The host must be a PanicExplainListener.
 */
public class ExplainFragment extends BaseFragment {

    /**
     * Arguments are put in a Bundle so the fragment gets them back when it is recreated; the two
     * keys must match the ones onCreateView reads.
     */
    public static ExplainFragment newInstance(boolean showContinue, PanicAlert panicAlert) {
        ExplainFragment fragment = new ExplainFragment();
        Bundle args = new Bundle();
        args.putBoolean("show-continue", showContinue);
        args.putSerializable("panic-message-key", panicAlert);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explain, container, false);
        // With no alert, the title keeps the layout's own text.
        PanicAlert alert = (PanicAlert) getArguments().getSerializable("panic-message-key");
        if (alert != null) {
            ((TextView) view.findViewById(R.id.explain_title_tv)).setText(getString(R.string.needs_your_help, alert.getUserName()));
        }
        View next = view.findViewById(R.id.explain_continue_button);
        // GONE, not INVISIBLE, so a hidden button takes no room in the layout.
        next.setVisibility(getArguments().getBoolean("show-continue") ? View.VISIBLE : View.GONE);
        // The host is cast only when the button is tapped, so it must be a PanicExplainListener by
        // then.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PanicExplainListener) getActivity()).onExplainDone();
            }
        });
        return view;
    }
}
