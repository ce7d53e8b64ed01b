/*
 * Shows the wallet out-of-range screen: a ripple animation, a last-seen line and a map icon that
 * opens MapFragment at the wallet's stored location. bindViews reads the stored coordinates from
 * preferences and starts a GeocodeTask on them, and that task calls updateLastSeen with the
 * resulting address. onStart logs an open event with the stored coordinates and address. bindViews
 * also restyles the host toolbar for a dark background.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.skyfishjy.library.RippleBackground;

import com.lanvivel.trackmydevice.ui.activities.MainActivity;
import com.coveiot.android.titanwallet.R;

/**
 * Shown when the wallet is out of range; displays where it was last seen.
 * Activities that contain this fragment must implement {@link DashboardInteractionListener}.
 */
public class OutOfRangeFragment extends Fragment {

    /**
     * Required from the host. onAttach(Context) throws if the host does not implement
     * DashboardInteractionListener.
     */
    private DashboardInteractionListener listener;

    /**
     * Set in onAttach, before onStart and onViewCreated use it.
     */
    private MainActivity activity;

    private TextView alertTextView;
    private RippleBackground rippleLayout;
    private TextView lastSeenLabel;
    private ImageView logoImage, locationIcon;
    private TextView rangeTextView;
    /**
     * Read from preferences in bindViews. Index 0 holds the latitude, 1 the longitude and 2 the
     * timestamp, matching how onStart and the map icon use them.
     */
    private String[] lastKnownLocation;
    private LinearLayout topAlertLayout;

    private final int constant = 2;

    public OutOfRangeFragment() {
    }

    public static OutOfRangeFragment newInstance() {
        OutOfRangeFragment fragment = new OutOfRangeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        String lastKnownLatitude;
        String lastKnownLongitude;
        String lastKnownTimeStamp;
        String address;

        try {
            // Any failure here, such as fewer than three stored entries or a null address, falls
            // to the catch, which logs "NA" for both values.
            String[] lastKnown = AppPreferences.getLocationLatLonWallet(activity);
            lastKnownLatitude = lastKnown[0];
            lastKnownLongitude = lastKnown[1];
            lastKnownTimeStamp = lastKnown[2];
            address = AppPreferences.getLastKnownAddress(activity);
            // Caps the address at 100 characters for the event, and a shorter address is kept
            // whole.
            address = address.substring(0, Math.min(address.length(), 100));
            AppUtils.logEvent(AnalyticsAction.kh_open.toString(),
                    EventParamsBuilder.create().setScreenName(ScreenName.wallet_disconnected_screen.toString())
                            .put(EventParamsBuilder.ParamKey.kh_last_known_lat_long.toString(),
                                    "latitude: "+lastKnownLatitude+", longitude: "+lastKnownLongitude)
                            .put(EventParamsBuilder.ParamKey.kh_last_known_address.toString(),
                                    address));

        } catch (Exception e) {
            e.printStackTrace();

            AppUtils.logEvent(AnalyticsAction.kh_open.toString(),
                    EventParamsBuilder.create().setScreenName(ScreenName.wallet_disconnected_screen.toString())
                            .put(EventParamsBuilder.ParamKey.kh_last_known_lat_long.toString(), "NA")
                            .put(EventParamsBuilder.ParamKey.kh_last_known_address.toString(), "NA"));
        }

        // Called after the event is logged, which does not depend on the super call.
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_wallet_out_of_range_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bindViews(view);
    }

    private void bindViews(View view) {
        lastSeenLabel = (TextView) view.findViewById(R.id.lastSeenLabelTextView);
        topAlertLayout = (LinearLayout) view.findViewById(R.id.topAlertLinearLayout);
        alertTextView = (TextView) view.findViewById(R.id.alertTopTextView);
        rippleLayout = (RippleBackground) view.findViewById(R.id.rippleLayout);
        logoImage = (ImageView) view.findViewById(R.id.logoImageView);
        rangeTextView = (TextView) view.findViewById(R.id.walletRangeTextView);
        locationIcon = (ImageView) view.findViewById(R.id.locationMarkerImageView);
        rippleLayout.startRippleAnimation();
        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //track map button click
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(),
                        EventParamsBuilder.create().setScreenName(ScreenName.wallet_disconnected_screen.toString())
                                .setUiElementName(ViewId.map_icon.toString())
                                .setDescription(UiEvent.open_map_screen.toString()));

                // Preferences are read again at tap time, so the map uses the latest stored
                // location, not the one read when the view was created.
                String[] location = AppPreferences.getLocationLatLonWallet(activity);
                if (location.length > 1) {
                    // Passing the simple class name as source lets MapFragment pick the
                    // out-of-range analytics description for its back tap.
                    MapFragment mapFragment = MapFragment.newInstance(location[0],
                            location[1], AppPreferences.getLastKnownAddress(activity), OutOfRangeFragment.class.getSimpleName());
                    // commitAllowingStateLoss lets the replace go through even after the host has
                    // saved its state, though the change may then not be restored.
                    activity.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.containerLayout, mapFragment).commitAllowingStateLoss();
                } else {
                    Toast.makeText(activity, R.string.map_fragment_no_location, Toast.LENGTH_LONG).show();
                }
            }
        });

        lastKnownLocation = AppPreferences.getLocationLatLonWallet(activity);

        // At least a latitude and a longitude are needed. Unparsable values are caught, so no
        // lookup starts and the last-seen views stay as laid out.
        if (lastKnownLocation.length > 1) {
            try {
                double latitude = Double.parseDouble(lastKnownLocation[0]);
                double longitude = Double.parseDouble(lastKnownLocation[1]);

                // Passing this makes the task call updateLastSeen on this fragment, on the UI
                // thread, when the address is ready.
                new GeocodeTask(this, activity).execute(latitude, longitude);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        activity.toolbar.setNavigationIcon(R.drawable.hamburger_icon_white);
        activity.poweredByImageView.setVisibility(View.VISIBLE);
        activity.poweredByImageView.setBackground(ContextCompat.getDrawable(activity, R.drawable.wallet_title_logo_dashboard_light));
        activity.toolbar.setBackgroundColor(getResources().getColor(R.color.wallet_dark_blue));
        activity.titleTextView.setVisibility(View.GONE);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast runs before the listener check, so a host that is not a MainActivity fails with
        // ClassCastException rather than with the message below.
        activity = (MainActivity) context;
        if (context instanceof DashboardInteractionListener) {
            listener = (DashboardInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListenerDashboard");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Used to update the last seen location address
     *
     * @param address device last seen location address
     */
    public void updateLastSeen(String address) {
        try {
            // Needs both the stored timestamp and a non-empty address. "Address not available"
            // counts as an address, so it still shows the label and the timestamp, while the empty
            // result of a failed lookup hides them.
            if (!AppUtils.isNullOrEmpty(lastKnownLocation[2]) && !AppUtils.isNullOrEmpty(address)) {
                lastSeenLabel.setVisibility(View.VISIBLE);
                locationIcon.setVisibility(View.VISIBLE);
                alertTextView.setText(String.format(activity.getString(R.string.wallet_last_seen_at), lastKnownLocation[2]));
            } else {
                lastSeenLabel.setVisibility(View.INVISIBLE);
                locationIcon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // Reached, for example, when the stored array has no third entry, so the last-seen
            // views are hidden just as in the else branch.
            lastSeenLabel.setVisibility(View.INVISIBLE);
            locationIcon.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
    }
}
