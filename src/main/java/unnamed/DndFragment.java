package unnamed;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lanvivel.commons.R;

/**
 * Asks the user to confirm the mobile number by placing a call, or to skip the verification.
 * Use the {@link DndFragment#newInstance} factory method to create an instance of this fragment.
 */
public class DndFragment extends Fragment {
    /**
     * The fragment keeps a public no-argument constructor, so its inputs travel through this
     * arguments Bundle instead.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstParam;
    private String secondParam;

    private DndResultListener listener;
    private TextView callButton;
    private TextView skipButton;
    private final String numberToCall = "00000000000";

    public DndFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DndFragment.
     */
    public static DndFragment newInstance(String param1, String param2) {
        DndFragment fragment = new DndFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments Bundle, both params stay null.
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_dnd, container, false);
        callButton = (TextView) v.findViewById(R.id.call_dnd);
        // The Handler is built while the view is being created, so the delayed result runs on that
        // thread's looper.
        final Handler handler = new Handler();
        skipButton = (TextView) v.findViewById(R.id.skip_dnd);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23 CALL_PHONE is granted at runtime: ask for it first, the next tap calls.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                    return;
                }
                // The number is trimmed before it goes into the "tel:" URI.
                String uri = "tel:" + numberToCall.trim();
                // ACTION_CALL places the call straight away, without a dialer confirmation step,
                // and needs the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
                // with specified delay of 5 seconds.
                handler.postDelayed(new Runnable() {
                    // Fires 5000 ms after the call starts whatever the call's outcome; the result
                    // carries a null Uri.
                    @Override
                    public void run() {
                        //close and proceed the activation
                        sendResult(null);
                    }
                }, 5000);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.warning));
                builder.setMessage(getString(R.string.dnd_warning));
                builder.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //close and proceed the activation
                                sendResult(null);
                            }
                        });
                builder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Back and outside touches cannot close the dialog, so only OK (proceed) or Cancel
                // (stay) end it.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                // The dialog is shown only while the host is not finishing.
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
        });

        return v;
    }

    /**
     * Results are dropped when no listener is attached, e.g. when the delayed runnable fires after
     * the listener was cleared.
     */
    public void sendResult(Uri uri) {
        if (listener != null) {
            listener.onResult(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once when the given context does not implement DndResultListener, rather than
        // later when a result is sent.
        if (context instanceof DndResultListener) {
            listener = (DndResultListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so results arriving after this point are dropped rather than sent to the old
        // context.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to receive the result of the verification step.
     */
    public interface DndResultListener {
        void onResult(Uri uri);
    }

}
