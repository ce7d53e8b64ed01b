/*
 * Builds the action bar from the arguments set by newInstance: the alert gives the title, and the
 * explain-only flag decides whether the five buttons are enabled. A single onClick maps each
 * button id to a host method. The guardian actions arrive separately through setActions, before or
 * after the view exists, and showActions draws them once both are present.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import lanvivel.commons.R;

/**
 * A panic's action bar: who needs help, the guardian's actions (call police, call security, drive
 * there, alert more people, back) and what the guardians have done so far. The host must be a
 * PanicActionCallbacks. When shown only for explaining, its buttons do nothing.
 */
public class PanicActionFragment extends BaseFragment implements View.OnClickListener {
    private TextView actionsText;
    private List<GuardianActionItem> actions;

    /**
     * The alert is stored as a Serializable argument, so it survives fragment recreation along
     * with the explain-only flag.
     */
    public static PanicActionFragment newInstance(boolean explainOnly, PanicAlert panicAlert) {
        PanicActionFragment fragment = new PanicActionFragment();
        Bundle args = new Bundle();
        args.putBoolean("explain-only", explainOnly);
        args.putSerializable("panic-message-key", panicAlert);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_panic_action, container, false);
        PanicAlert alert = (PanicAlert) getArguments().getSerializable("panic-message-key");
        ((TextView) view.findViewById(R.id.panic_action_title_tv)).setText(getString(R.string.needs_your_help, alert.getUserName()));
        actionsText = (TextView) view.findViewById(R.id.panic_action_guardian_actions_tv);
        int[] buttons = {R.id.call_police_button, R.id.call_security_button, R.id.drive_me_to_button,
                R.id.alert_safety_contacts_button, R.id.panic_action_back_button};
        for (int id : buttons) {
            view.findViewById(id).setOnClickListener(this);
            // Disabled buttons receive no clicks, so in explain-only mode none of the host
            // callbacks fire.
            view.findViewById(id).setEnabled(!getArguments().getBoolean("explain-only"));
        }
        showActions();
        return view;
    }

    @Override
    public void onClick(View v) {
        // The host is looked up on each click rather than stored, so the call goes to the activity
        // attached at that moment.
        PanicActionCallbacks callbacks = (PanicActionCallbacks) getActivity();
        if (v.getId() == R.id.call_police_button) {
            callbacks.callPolice();
        } else if (v.getId() == R.id.call_security_button) {
            callbacks.requestSecurityAgencies();
        } else if (v.getId() == R.id.drive_me_to_button) {
            callbacks.navigateToNeedy();
        } else if (v.getId() == R.id.alert_safety_contacts_button) {
            callbacks.alertNewAngels();
        } else if (v.getId() == R.id.panic_action_back_button) {
            callbacks.goBack();
        }
    }

    /**
     * Shows what the guardians have done, one line each ("Ravi: CALLED_POLICE").
     */
    public void setActions(List<GuardianActionItem> actions) {
        this.actions = actions;
        showActions();
    }

    private void showActions() {
        // Either call may come first: a setActions call before the view is built only stores the
        // list, and the first draw then happens in onCreateView.
        if (actionsText == null || actions == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (GuardianActionItem item : actions) {
            // The separator goes before every line but the first, so two items give two lines with
            // no trailing newline; an empty list clears the text.
            text.append(text.length() == 0 ? "" : "\n").append(item.getUserName()).append(": ").append(item.getAction());
        }
        actionsText.setText(text);
    }
}
