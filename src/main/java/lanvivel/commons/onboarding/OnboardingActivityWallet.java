/*
 * Shows a two-page swipeable onboarding screen with two fading logos, a circle page indicator and
 * a "next" control. The next control appears only while the second page is showing. Tapping it
 * logs an analytics event and finishes with RESULT_OK so the caller can move on. The inner pager
 * adapter builds a new fragment for each page it is asked for, and passes the page index under
 * "position". Page changes arrive through the indicator, which logs a swipe event and shows or
 * hides the next control.
 */
package lanvivel.commons.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;

import com.viewpagerindicator.CirclePageIndicator;

import unnamed.AnalyticsAction;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.EventParamsBuilder;
import android.support.v4.app.FragmentManager;
import unnamed.OnboardingFragment;
import unnamed.ScreenName;
import unnamed.UiEvent;
import unnamed.ViewId;
import android.support.v4.app.FragmentStatePagerAdapter;

public class OnboardingActivityWallet extends CloveBaseActivity {

    @Override
    public String getScreenName() {
        return ScreenName.onboarding_screen.toString();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_wallet);
        setupViews();
    }

    private void setupViews() {

        // Both logos get the same fadeIn call with identical arguments, so they animate together.
        AppUtils.fadeIn(findViewById(R.id.logo), 0.7f, 1.0f, 1500);
        AppUtils.fadeIn(findViewById(R.id.logo_wallet), 0.7f, 1.0f, 1500);

        // Declared final so the anonymous page listener below can capture it and toggle its
        // visibility.
        final TextView nextTextView = (TextView) findViewById(R.id.nextTextView);
        nextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder
                        .create().setScreenName(ScreenName.onboarding_screen.toString())
                        .setUiElementName(ViewId.next.toString())
                        .setDescription(UiEvent.open_mobile_number_verification_screen.toString()));
                // The result is set before finishing so the caller can tell that onboarding ended
                // through next, not through back.
                OnboardingActivityWallet.this.setResult(Activity.RESULT_OK);
                OnboardingActivityWallet.this.finish();
            }
        });

        final ViewPager viewPager = (ViewPager) findViewById(R.id.onboardingViewPager);
        OnboardingPagerAdapter adapter = new OnboardingPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicator);
        circlePageIndicator.setViewPager(viewPager);
        // The listener is attached through the indicator, after the line above binds the indicator
        // to this pager.
        circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With getCount fixed at 2, position 1 is the last page and position 0 is the only
                // other case. INVISIBLE keeps the control's layout space, so the page does not
                // shift when it appears.
                if(position == 1) {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder
                            .create().setScreenName(ScreenName.onboarding_screen.toString())
                            .setUiElementName(ViewId.swipe_left.toString())
                            .setDescription(UiEvent.last_seen_screen.toString()));
                    nextTextView.setVisibility(View.VISIBLE);
                } else {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder
                            .create().setScreenName(ScreenName.onboarding_screen.toString())
                            .setUiElementName(ViewId.swipe_right.toString())
                            .setDescription(UiEvent.active_tracking_mode_screen.toString()));
                    nextTextView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every finish, including the one from the next tap. It replaces the exit
        // animation with the system fade-out and uses no enter animation.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * A non-static inner adapter with a fixed number of pages. It holds no page state of its own.
     */
    class OnboardingPagerAdapter extends FragmentStatePagerAdapter {

        public OnboardingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each call creates a new OnboardingFragment whose only argument is the requested index i
         * under "position". For example, the second page gets position 1.
         */
        @Override
        public BaseFragment getItem(int i) {
            Bundle bundle = new Bundle();
            bundle.putInt("position", i);
            BaseFragment fragment = new OnboardingFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // This must stay at 2: the position == 1 check above treats page 1 as the last one.
            return 2;
        }
    }
}
