/*
 * Builds an alert about one panic-map user from the fragment's arguments. The title is their name
 * or the "you" string. The message gives their role and, unless they are the needy user, their
 * distance from that user when the needy user's latitude is present.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.location.Location;
import android.os.Bundle;

import java.util.Locale;

import lanvivel.commons.R;

/**
 * A user of the old panic map: their name, who they are in the panic, and how far they are from
 * the person in panic.
 */
public class UserDetailsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The flags are tested in this order, so needy wins over nominee and temporary nominee;
        // with none of them set, the role is near by.
        String role = args.getBoolean("is-needy-key") ? getString(R.string.role_needy, args.getString("panic-username"))
                : args.getBoolean("is-nominee-key") ? getString(R.string.role_guardian)
                : args.getBoolean("is-temp-nominee-key") ? getString(R.string.role_temp_guardian)
                : getString(R.string.role_near_by);
        StringBuilder message = new StringBuilder(role);
        if (args.containsKey("needy-latitude-key") && !args.getBoolean("is-needy-key")) {
            float[] meters = new float[1];
            Location.distanceBetween(args.getDouble("latitude-key"), args.getDouble("longitude-key"),
                    args.getDouble("needy-latitude-key"), args.getDouble("needy-longitude-key"), meters);
            // distanceBetween writes metres into slot 0, and dividing by 1000 gives kilometres, so
            // 1534 m prints as "1.53 kms"; Locale.US keeps the decimal point a dot.
            message.append("\n").append(String.format(Locale.US, "%.2f kms from %s", meters[0] / 1000, args.getString("panic-username")));
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getBoolean("is-me-key") ? getString(R.string.you) : args.getString("username"))
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
