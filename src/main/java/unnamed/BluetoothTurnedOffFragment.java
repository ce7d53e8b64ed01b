/*
 * Shows the screen used when Bluetooth is off. Once the view exists it binds its widgets, fades in
 * the logo, restyles the host MainActivity toolbar, and starts a GeocodeTask on the stored wallet
 * latitude and longitude. The host is captured in onAttach, which the fragment lifecycle runs
 * before onViewCreated, and initViews depends on that. The location array read in initViews is
 * kept in a field so updateVisibility can later check its third entry together with an address
 * line. Tapping the location marker logs an analytics event and swaps in a MapFragment, or shows a
 * toast when no location is stored.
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
import android.support.v4.content.ContextCompat;

import com.lanvivel.trackmydevice.ui.activities.MainActivity;
import com.coveiot.android.titanwallet.R;

public class BluetoothTurnedOffFragment extends BaseToastFragment 
{
	private DashboardInteractionListener listener;
	private LinearLayout topAlertLayout;
	private TextView lastSeenLabel;
	private TextView topAlertText;
	private ImageView logoImage;
	private TextView btTurnedOffText;
	private ImageView locationMarker;
	private MainActivity activity;
	/**
	 * Stored location entries as returned by AppPreferences. Assigned in initViews and read again
	 * by updateVisibility, so the field stays null until the view has been created.
	 */
	private String[] coordinates;

	public static BluetoothTurnedOffFragment newInstance() 
	{
		return new BluetoothTurnedOffFragment();
	}

	@Override
	public void onStart() 
	{
		super.onStart();

		// Runs on every start, so coming back to this screen logs another open event.
		AppUtils.logEvent(AnalyticsAction.kh_open.toString(), EventParamsBuilder.create().setScreenName(getScreenName()));
	}

	public String getScreenName()
	{
		return ScreenName.bluetooth_turn_off_screen.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.fragment_bluetooth_turned_off_new, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		initViews(view);
	}

	private void initViews(View view) 
	{
		lastSeenLabel = (TextView) view.findViewById(R.id.lastSeenLabelTextView);
		topAlertLayout = (LinearLayout) view.findViewById(R.id.topAlertRelativeLayout);
		topAlertText = (TextView) view.findViewById(R.id.alertTopTextView);
		logoImage = (ImageView) view.findViewById(R.id.logoImageView);
		btTurnedOffText = (TextView) view.findViewById(R.id.btTurnedOffTextView);
		locationMarker = (ImageView) view.findViewById(R.id.locationMarkerImageView);
		locationMarker.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create().setScreenName(ScreenName.bluetooth_turn_off_screen.toString())
						.setUiElementName(ViewId.map_icon.toString())
						.setDescription(UiEvent.open_map_screen.toString()));

				// Reads the stored location again at tap time instead of using the coordinates
				// field, so a location saved after the view was built is still used.
				String[] latLon = AppPreferences.getLocationLatLonWallet(activity);

				// Both latitude and longitude must be present. An array of length 0 or 1 goes to
				// the toast branch.
				if (latLon.length > 1) {
					MapFragment fragment = MapFragment.newInstance(latLon[0], latLon[1], AppPreferences.getLastKnownAddress(activity), BluetoothTurnedOffFragment.class.getSimpleName());

					// commitAllowingStateLoss lets the replace go through even after the activity
					// state has been saved, at the cost of the transaction possibly not surviving
					// a restore.
					activity.getSupportFragmentManager().beginTransaction()
							.replace(R.id.containerLayout, fragment)
							.commitAllowingStateLoss();
				} else {
					Toast.makeText(activity, R.string.map_fragment_no_location, Toast.LENGTH_LONG).show();
				}
			}
		});

		coordinates = AppPreferences.getLocationLatLonWallet(activity);

		if (coordinates.length > 1) {
			try {
				// A value that is not a number, such as "abc", makes parseDouble throw. The
				// exception is only printed, and no GeocodeTask is started.
				new GeocodeTask(this, activity).execute(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// Fades the logo from alpha 0 to alpha 1, with 1500 passed as the duration.
		AppUtils.fadeIn(logoImage, 0f, 1f, 1500);

		// Writes straight to MainActivity's public toolbar and view fields, which needs activity
		// to have been set in onAttach.
		activity.toolbar.setNavigationIcon(R.drawable.hamburger_icon_white);

		activity.poweredByImageView.setVisibility(View.VISIBLE);
		activity.poweredByImageView.setBackground(ContextCompat.getDrawable(activity, R.drawable.wallet_title_logo_dashboard_light));
		activity.titleTextView.setVisibility(View.GONE);
		activity.toolbar.setBackgroundColor(getResources().getColor(R.color.wallet_dark_blue));
	}


	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// This cast runs before the interface check, so a host that is not a MainActivity fails
		// with ClassCastException instead of the message below.
		activity = (MainActivity) context;

		if (context instanceof DashboardInteractionListener) {
			listener = (DashboardInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListenerDashboard");
		}
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();
		// Only the listener reference is dropped on detach. The activity field keeps its value.
		listener = null;
	}

	/**
	 * Shows the last-seen label and the marker only when the third stored entry and addressLine
	 * are both non-empty; otherwise both are set INVISIBLE, which keeps their layout space. A null
	 * coordinates array, or one with fewer than three entries, throws on the index, and the catch
	 * hides both views the same way. Example: {"12.9", "77.6"} has no index 2, so both views are
	 * hidden.
	 */
	public void updateVisibility(String addressLine) 
	{
		try
		{
			if (!AppUtils.isNullOrEmpty(coordinates[2]) && !AppUtils.isNullOrEmpty(addressLine))
			{
				lastSeenLabel.setVisibility(View.VISIBLE);
				locationMarker.setVisibility(View.VISIBLE);
			}
			else
			{
				lastSeenLabel.setVisibility(View.INVISIBLE);
				locationMarker.setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception e)
		{
			lastSeenLabel.setVisibility(View.INVISIBLE);
			locationMarker.setVisibility(View.INVISIBLE);
			e.printStackTrace();
		}
	}
}
