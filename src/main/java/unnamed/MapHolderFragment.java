package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lanvivel.commons.R;
import lanvivel.commons.panicflow.PanicHandlerActivity;

/**
 * Shown in place of the old panic map until the user asks for it: who needs help, and a button
 * that opens the live map.
 */
public class MapHolderFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_holder, container, false);
        PanicAlert alert = (PanicAlert) getArguments().getSerializable("panic-message-key");
        ((TextView) view.findViewById(R.id.map_holder_message_tv)).setText(getString(R.string.needs_your_help, alert.getUserName()));
        view.findViewById(R.id.map_holder_show_map_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PanicHandlerActivity) getActivity()).showPanicMap();
            }
        });
        return view;
    }
}
