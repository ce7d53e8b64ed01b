/*
 * Shows a loading screen with a ripple animation while tracking runs, logs an open event in
 * onStart and restyles the host toolbar for a light background. onAttach stores the host as a
 * MainActivity, and onViewCreated, which runs after it, uses that reference.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.skyfishjy.library.RippleBackground;

import com.lanvivel.trackmydevice.ui.activities.MainActivity;
import com.coveiot.android.titanwallet.R;

/*
 * This fragment is used to show the load screen while tracking is in progress.
 */
public class TrackingFragment extends BaseToastFragment {

    /**
     * Set in onAttach. The host must be a MainActivity or the cast throws.
     */
    private MainActivity activity;
    private RippleBackground rippleLayout;

    public TrackingFragment() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment TrackingFragment.
     */
    public static TrackingFragment newInstance() {
        TrackingFragment fragment = new TrackingFragment();

        return fragment;
    }

    /**
     * Used as the screen name of the open event logged in onStart.
     */
    public String getScreenName(){
        return ScreenName.tracking_screen.toString();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.logEvent(AnalyticsAction.kh_open.toString(),
                EventParamsBuilder.create().setScreenName(getScreenName()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_wallet_tracking_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rippleLayout = (RippleBackground) view.findViewById(R.id.rippleLayout);
        // The animation starts as soon as the view is created.
        rippleLayout.startRippleAnimation();
        activity.titleTextView.setTextColor(ContextCompat.getColor(activity,lanvivel.commons.R.color.wallet_grey_4));
        activity.toolbar.setNavigationIcon(R.drawable.hamburger_icon_dark);
        // The toolbar gets a white background, a dark hamburger icon and a dark logo, the light
        // counterpart of the styling OutOfRangeFragment applies.
        activity.toolbar.setBackgroundColor(getResources().getColor(R.color.white));
        activity.poweredByImageView.setVisibility(View.VISIBLE);
        activity.poweredByImageView.setBackground(ContextCompat.getDrawable(activity, R.drawable.wallet_title_logo_dashboard_dark));
        activity.titleTextView.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
