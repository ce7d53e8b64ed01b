/*
 * Fills the shared fragment_onboarding layout with one of two sets of picture, title and message,
 * chosen by the int argument "position".
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lanvivel.commons.R;

/**
 * One onboarding page. The "position" argument picks the page: 0 tells of active tracking, 1 of
 * the wallet's last seen place.
 */
public class OnboardingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);
        // Only position 1 selects the last-seen page. Position 0, any other value, and a missing
        // key (read as 0) all show the active-tracking page. Without arguments set, getArguments()
        // is null and this line throws.
        boolean lastSeenPage = getArguments().getInt("position") == 1;
        ((ImageView) view.findViewById(R.id.onboardingImageView)).setImageResource(
                lastSeenPage ? R.drawable.onboarding_last_seen : R.drawable.onboarding_active_tracking);
        ((TextView) view.findViewById(R.id.onboardingTitleTextView)).setText(
                lastSeenPage ? R.string.onboarding_last_seen_title : R.string.onboarding_active_tracking_title);
        ((TextView) view.findViewById(R.id.onboardingMessageTextView)).setText(
                lastSeenPage ? R.string.onboarding_last_seen_message : R.string.onboarding_active_tracking_message);
        return view;
    }
}
