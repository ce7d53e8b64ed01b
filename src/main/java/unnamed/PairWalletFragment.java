/*
 * Runs the pair-now button of the first pairing screen and handles the result of the system
 * Bluetooth enable request. If Bluetooth is off, the tap launches that request with code 1, and
 * onActivityResult continues only on RESULT_OK; a deny is logged and a toast is shown. If
 * Bluetooth is already on, the tap continues at once. Analytics events are logged for the dialog
 * opening, for allow, for deny and for the direct tap.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.lanvivel.trackmydevice.ui.activities.WalletPairActivity;
import com.coveiot.android.titanwallet.R;

/**
 * First pairing step. The pair-now button asks to enable Bluetooth if it is off, then hands off to
 * the host through ActionListener.onAction.
 */
public class PairWalletFragment extends BaseToastFragment 
{
	/**
	 * Filled from the "param1" and "param2" arguments only when arguments exist. newInstance sets
	 * no arguments, so on that path both stay null.
	 */
	private String param1;
	private String param2;
	private ActionListener listener;
	private WalletPairActivity activity;

	public static PairWalletFragment newInstance()
	{
		PairWalletFragment fragment = new PairWalletFragment();
		return fragment;
	}
	public PairWalletFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null) 
		{
			param1 = getArguments().getString("param1");
			param2 = getArguments().getString("param2");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		LayoutInflater localInflater = LayoutInflater.from(getActivity());

		return localInflater.inflate(R.layout.fragment_pair_wallet, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);

		Button pairNowButton = (Button) view.findViewById(R.id.pairNowBtn);
		pairNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) 
			{
				// Checked on each tap, so if Bluetooth is turned on outside the app, the next tap
				// skips the dialog and goes straight to search.
				if (!AppUtils.isBluetoothEnabled(activity)) 
				{
					AppUtils.logEvent(AnalyticsAction.kh_open.toString(), EventParamsBuilder.create().setScreenName(ScreenName.bluetooth_dialog.toString()));

					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// Request code 1 must match the check in onActivityResult. Using the
					// fragment's startActivityForResult routes the result back to this fragment.
					startActivityForResult(intent, 1);
				}
				else
				{
					AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create().setScreenName(ScreenName.pair_your_wallet_screen.toString())
							.setUiElementName(ViewId.pair_now_button.toString())
							.setDescription(UiEvent.open_search_wallet_screen.toString()));

					proceedToSearch();
				}
			}
		});
	}

	private void proceedToSearch() 
	{
		// The listener is null after onDetach, so a tap or result that arrives late is ignored
		// instead of throwing.
		if (listener != null)
			listener.onAction();
	}

	@Override
	public void onAttach(Context context) 
	{
		super.onAttach(context);
		// The cast throws if the host is not a WalletPairActivity, before the ActionListener check
		// runs.
		this.activity = (WalletPairActivity)context;
		if ((context instanceof ActionListener)) 
		{
			this.listener = ((ActionListener)context);
			return;
		}
		throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListenerForPairing");
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();
		this.listener = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the Bluetooth enable request is handled; results for any other request code are
		// ignored.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK)
			{
				// On allow, the screen proceeds before the event is logged. On deny, the user
				// stays here with a toast and can tap pair now again.
				proceedToSearch();
				AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create().setScreenName(ScreenName.bluetooth_dialog.toString())
						.setUiElementName(ViewId.allow.toString())
						.setDescription(UiEvent.open_search_wallet_screen.toString()));
			}
			else
			{
				AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create().setScreenName(ScreenName.bluetooth_dialog.toString())
						.setUiElementName(ViewId.deny.toString())
						.setDescription(UiEvent.cancel_bluetooth_dialog.toString()));

				makeToast(getActivity().getResources().getString(R.string.bluetooth_not_on), Toast.LENGTH_LONG).show();
			}
		}
	}
}
