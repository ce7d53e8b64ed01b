/*
 * Shows a dialog saying the device's manufacturer needs extra permissions. Its button first opens
 * the app's settings page; a second tap reports confirmation to the host activity and closes the
 * dialog. The host is taken as the listener in onAttach when it implements
 * PermissionDialogListener. Optional string arguments are read in onCreate.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import lanvivel.commons.R;

public class PermissionDialogFragment extends DialogFragment {

    private String firstParam;
    private String secondParam;
    /**
     * Set only in onAttach, and only when the host activity implements the interface.
     */
    PermissionDialogFragment.PermissionDialogListener listener;

    public PermissionDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.firstParam = getArguments().getString("param1");
            this.secondParam = getArguments().getString("param2");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_xiomi_dialog, null, false);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setView(view);
        AlertDialog appDialog = dialogBuilder.create();
        final Button takeMeThereButton = (Button) view.findViewById(R.id.clove_take_me_there);
        TextView messageTv = (TextView) view.findViewById(R.id.clove_dialog_message_tv);
        // The manufacturer string from Build is filled into the message template, so the text
        // names the device's maker.
        messageTv.setText(String.format(getString(R.string.need_perssions_message), Build.MANUFACTURER));
        takeMeThereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label holds the state. The label is compared, ignoring case, with the
                // take_me_there string. After the first tap the label becomes i_have_done, so the
                // next tap takes the confirm branch.
                String text = takeMeThereButton.getText().toString();
                // first tap opens the settings, the second one confirms
                if (text.equalsIgnoreCase(getString(R.string.take_me_there))) {
                    takeMeThereButton.setText(getString(R.string.i_have_done));
                    IntentLauncher.openAppPermissionSettings(getActivity());
                } else {
                    listener.onDialogConfirmed();
                    dismiss();
                }
            }
        });
        appDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        appDialog.setContentView(view);
        // Taps outside the dialog do not close it, so it ends through its buttons or the back key.
        appDialog.setCanceledOnTouchOutside(false);
        // The OK button confirms at once, without the settings step.
        appDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogConfirmed();
                        dismiss();
                    }
                });
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return appDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken from getActivity(), not from the context passed in.
        if (getActivity() instanceof PermissionDialogListener) {
            this.listener = (PermissionDialogFragment.PermissionDialogListener) getActivity();
        }
    }


    public interface PermissionDialogListener {
        void onDialogConfirmed();
    }
}
