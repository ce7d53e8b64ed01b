/*
 * Shows the screen for a wallet that is in range: it inflates its layout, starts a ripple
 * animation, and shows and toggles a stored "alert me" preference. onAttach keeps the host as the
 * MainActivity and requires it to implement DashboardInteractionListener. bindViews then runs from
 * onViewCreated and uses that activity to read the preference, set the alarm icon and label,
 * choose whether the top alert layout or the "just seen" text is visible, and restyle the host's
 * toolbar. The alarm icon's tag holds the current state, and each tap flips it, saves it and logs
 * an analytics event.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import com.skyfishjy.library.RippleBackground;

import com.lanvivel.trackmydevice.ui.activities.MainActivity;
import com.coveiot.android.titanwallet.R;

public class ConnectedWalletFragment extends BaseToastFragment {
    private RippleBackground rippleView;
    private DashboardInteractionListener dashboardListener;
    private TextView justSeenTextView, alertTopTextView, walletRangeTextView, alarmTextView;
    private ImageView logoImageView, alarmImageView;
    private RelativeLayout topAlertLayout;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onViewCreated, so bindViews can
     * already read preferences and restyle the toolbar through it.
     */
    private MainActivity activity;

    public static ConnectedWalletFragment newInstance() {
        return new ConnectedWalletFragment();
    }

    public String getScreenName(){
        return ScreenName.wallet_connected_screen.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs an open event with this screen's name on every start, so returning to the screen
        // logs it again.
        AppUtils.logEvent(AnalyticsAction.kh_open.toString() , EventParamsBuilder.create().setScreenName(getScreenName()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wallet_in_range_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bindViews(view);

    }

    private void bindViews(View mainView) {
        topAlertLayout = (RelativeLayout) mainView.findViewById(R.id.topAlertRelativeLayout);
        justSeenTextView = (TextView) mainView.findViewById(R.id.justSeenTextView);
        alertTopTextView = (TextView) mainView.findViewById(R.id.alertTopTextView);
        rippleView = (RippleBackground) mainView.findViewById(R.id.rippleLayout);
        logoImageView = (ImageView) mainView.findViewById(R.id.logoImageView);
        walletRangeTextView = (TextView) mainView.findViewById(R.id.walletRangeTextView);
        alarmImageView = (ImageView) mainView.findViewById(R.id.alarmImageView);
        alarmTextView = (TextView) mainView.findViewById(R.id.alarmTextView);

        // The ripple starts once the views are bound, and nothing in this class stops it.
        rippleView.startRippleAnimation();

        // The stored preference picks the starting UI. The icon's tag is set to match (1 for on, 0
        // for off), so the click handler reads the state from the view and does not reload
        // preferences.
        if(AppPreferences.isWalletAlertMe(activity)) {
            alarmImageView.setTag(1);
            alarmTextView.setText(getResources().getString(R.string.alarm_on));
            alarmImageView.setImageResource(R.drawable.alert_on_icon);
            topAlertLayout.setVisibility(View.INVISIBLE);
            justSeenTextView.setVisibility(View.VISIBLE);
        }else{
            alarmImageView.setTag(0);
            alarmTextView.setText(getResources().getString(R.string.alarm_off));
            alarmImageView.setImageResource(R.drawable.alert_off_icon);
            topAlertLayout.setVisibility(View.VISIBLE);
            justSeenTextView.setVisibility(View.INVISIBLE);
        }

        alarmImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag was set to an Integer 0 or 1 above, before this listener was attached.
                // For example, with the preference stored as true the tag is 1, so a tap logs
                // kh_status 0, shows the off icon and label, sets the tag to 0, saves false, and
                // shows the top alert layout again. A second tap takes the else branch and
                // reverses each step.
                if((Integer)v.getTag() == 1){
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString() , EventParamsBuilder.create().setScreenName(ScreenName.main_home_dashboard.
                            toString()).setUiElementName(ViewId.alert_off_icon.toString()).setDescription(UiEvent.show_alert_off.toString()).
                            put(EventParamsBuilder.ParamKey.kh_status.toString(), String.valueOf(0)));
                    alarmTextView.setText(getResources().getString(R.string.alarm_off));
                    alarmImageView.setImageResource(R.drawable.alert_off_icon);
                    alarmImageView.setTag(0);
                    AppPreferences.setWalletAlertMe(activity , false);
                    justSeenTextView.setVisibility(View.GONE);
                    topAlertLayout.setVisibility(View.VISIBLE);
                }else{
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString() , EventParamsBuilder.create().setScreenName(ScreenName.main_home_dashboard.
                            toString()).setUiElementName(ViewId.alert_on_icon.toString()).setDescription(UiEvent.show_alert_on.toString()).
                            put(EventParamsBuilder.ParamKey.kh_status.toString(), String.valueOf(1)));
                    alarmTextView.setText(getResources().getString(R.string.alarm_on));
                    alarmImageView.setImageResource(R.drawable.alert_on_icon);
                    alarmImageView.setTag(1);
                    AppPreferences.setWalletAlertMe(activity , true);
                    topAlertLayout.setVisibility(View.INVISIBLE);
                    justSeenTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Restyles views that belong to the host activity: a dark hamburger icon, the powered-by
        // logo shown, a white toolbar and the title hidden. This runs each time the view is
        // created, and this fragment never restores them.
        activity.toolbar.setNavigationIcon(R.drawable.hamburger_icon_dark);
        activity.poweredByImageView.setVisibility(View.VISIBLE);
        activity.poweredByImageView.setBackground(ContextCompat.getDrawable(activity , R.drawable.wallet_title_logo_dashboard_dark));
        activity.toolbar.setBackgroundColor(getResources().getColor(lanvivel.commons.R.color.white_color));
        activity.titleTextView.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast runs before the instanceof check, so a host that is not a MainActivity fails
        // here with a ClassCastException instead of the RuntimeException below.
        activity = (MainActivity) context;
        if (context instanceof DashboardInteractionListener) {
            dashboardListener = (DashboardInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListenerDashboard");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the listener is dropped on detach. The activity field keeps its last value.
        dashboardListener = null;
    }

}
