package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import lanvivel.commons.R;

/**
 * Dialog asking the user to grant permissions in system settings, with the device manufacturer
 * inserted into the message.
 */
public class PermissionDialogFragment extends br {

    private String firstParam;
    private String secondParam;
    /**
     * Assigned only when the host implements PermissionDialogListener. Otherwise it stays null,
     * and the confirm paths below throw.
     */
    PermissionDialogFragment.PermissionDialogListener listener;

    public PermissionDialogFragment() {
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        if (j() != null) {
            // Both params stay null when no arguments are supplied.
            this.firstParam = j().getString("param1");
            this.secondParam = j().getString("param2");
        }
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        View view = LayoutInflater.from(m()).inflate(R.layout.fragment_xiomi_dialog, null, false);
        final hq.a dialogBuilder = new hq.a(m())
                .b(view);
        hq appDialog = dialogBuilder.b();
        final Button takeMeThereButton = (Button) view.findViewById(R.id.clove_take_me_there);
        TextView messageTv = (TextView) view.findViewById(R.id.clove_dialog_message_tv);
        messageTv.setText(String.format(a(R.string.need_perssions_message), Build.MANUFACTURER));
        takeMeThereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label is the state. Matching the take-me-there label opens settings
                // and swaps the label, and any other label confirms.
                String text = takeMeThereButton.getText().toString();
                // first tap opens the settings, the second one confirms
                if (text.equalsIgnoreCase(a(R.string.take_me_there))) {
                    takeMeThereButton.setText(a(R.string.i_have_done));
                    IntentLauncher.openAppPermissionSettings(m());
                } else {
                    listener.onDialogConfirmed();
                    b();
                }
            }
        });
        appDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        appDialog.setContentView(view);
        // Outside taps are ignored so the user must confirm explicitly.
        appDialog.setCanceledOnTouchOutside(false);
        appDialog.a(DialogInterface.BUTTON_POSITIVE,
                a(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button confirms immediately, without requiring the settings step.
                        listener.onDialogConfirmed();
                        b();
                    }
                });
        Display display = m().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return appDialog;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        if (m() instanceof PermissionDialogListener) {
            this.listener = (PermissionDialogFragment.PermissionDialogListener) m();
        }
    }


    public interface PermissionDialogListener {
        void onDialogConfirmed();
    }
}
