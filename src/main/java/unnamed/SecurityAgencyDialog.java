/*
 * Shows one list item per agency, built from its name and phone number, and maps the tapped index
 * back to the same agency list to start the dialer. The agency list and callback come through
 * newInstance and are kept in fields. The cancel button hands control to the callback's goBack.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

import lanvivel.commons.R;
import lanvivel.commons.model.server.CallSecurityResponse;

/**
 * Lists the security agencies near a panic; picking one opens the dialer with its number. Back
 * tells the callback, when there is one.
 */
public class SecurityAgencyDialog extends DialogFragment {
    private ArrayList<CallSecurityResponse.DataBean> agencies;
    private ActionDialog.Callback callback;

    public static SecurityAgencyDialog newInstance(ArrayList<CallSecurityResponse.DataBean> agencies, ActionDialog.Callback callback) {
        SecurityAgencyDialog dialog = new SecurityAgencyDialog();
        dialog.agencies = agencies;
        dialog.callback = callback;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[agencies.size()];
        for (int i = 0; i < names.length; i++) {
            // Name and number share one item on two lines, and item i corresponds to
            // agencies.get(i), which the click handler relies on.
            names[i] = agencies.get(i).getName() + "\n" + agencies.get(i).getPhoneNumber();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.security_agencies)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_DIAL opens the dialer with the number filled in; the user still
                        // places the call.
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + agencies.get(which).getPhoneNumber())));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback may be null, and cancelling then just closes the dialog.
                        if (callback != null) {
                            callback.goBack();
                        }
                    }
                })
                .create();
    }
}
