/*
 * Shows the app's version name and turns two text views into tappable links, one for the privacy
 * policy and one for the terms page, both opened in TermsAndConditionsActivity. It also sets up a
 * toolbar with a custom title and an up arrow. onCreate inflates the layout before either setup
 * method runs, because both look up views by id. Each link checks the network first: when online
 * it logs a tap event and then starts the page screen, and when offline it shows a toast instead.
 * setupToolbar must store the action bar before enableHomeButton runs, since that method does
 * nothing while the field is null.
 */
package com.lanvivel.trackmydevice.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.phonevalid.ui.TermsAndConditionsActivity;

import com.coveiot.android.titanwallet.R;

import unnamed.AnalyticsAction;
import unnamed.AppContextHolder;
import unnamed.AppUtils;
import unnamed.EventParamsBuilder;
import unnamed.ScreenName;
import unnamed.UiEvent;
import unnamed.ViewId;
import android.support.v4.content.ContextCompat;

public class AboutActivity extends CloveBaseActivity {

    /**
     * Set in setupToolbar from getSupportActionBar and null until then; enableHomeButton skips its
     * work while it is null.
     */
    private ActionBar actionBar;

    @Override
    public String getScreenName() {
        return ScreenName.about_screen.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupLegalLinks();
        setupToolbar();
    }

    private void setupLegalLinks() {
        TextView versionTextView = (TextView) findViewById(R.id.versionTextView);

        try {
            // Reads versionName for this app's own package; the flags value 0 asks for no extra
            // package details.
            String versionName = getPackageManager().getPackageInfo(AppContextHolder.getInstance().getContext().getPackageName(), 0).versionName;
            versionTextView.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView privacyPolicyTextView, termsTextView;
        privacyPolicyTextView = (TextView) findViewById(R.id.privacyPolicyTextView);
        termsTextView = (TextView) findViewById(R.id.termsTextView);

        // Copies the layout's text so spans can be attached to it; the spans run from 0 to the
        // text's length, so a tap anywhere on the text fires onClick.
        SpannableString ss = new SpannableString(privacyPolicyTextView.getText().toString());
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                // When offline, no analytics event is logged and no screen opens; the user only
                // sees the toast.
                if (AppUtils.isNetworkAvailable(AboutActivity.this)) {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                            .setScreenName(ScreenName.about_screen.toString())
                            .setUiElementName(ViewId.privacy_policy_button.toString())
                            .setDescription(UiEvent.open_privacy_policy_screen.toString()));

                    // TermsAndConditionsActivity gets the page address, the toolbar title and the
                    // name of the calling screen through these three extras.
                    startActivity(new Intent(AboutActivity.this, TermsAndConditionsActivity.class)
                            .putExtra("extra_url", "http://static.wearables.example/app/privacy-policy.html")
                            .putExtra("extra_title", getResources().getString(R.string.privacy_policy_title))
                            .putExtra("terms_conditions_source", AboutActivity.class.getSimpleName()));
                } else {
                    makeToast(AboutActivity.this, getString(R.string.checkyourinternet), Toast.LENGTH_SHORT).show();
                }
            }
        };

        ss.setSpan(clickableSpan, 0, privacyPolicyTextView.getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Paints the whole link in the shared colorPrimary resource.
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(AboutActivity.this, lanvivel.commons.R.color.colorPrimary));
        ss.setSpan(foregroundColorSpan, 0, privacyPolicyTextView.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyPolicyTextView.setText(ss);
        // LinkMovementMethod routes touches on the text to its ClickableSpan; without it the span
        // would draw but never receive clicks.
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Follows the same pattern as the privacy link, but opens the terms page and uses its own
        // analytics ids.
        SpannableString ss1 = new SpannableString(termsTextView.getText().toString());
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                if (AppUtils.isNetworkAvailable(AboutActivity.this)) {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                            .setScreenName(ScreenName.about_screen.toString())
                            .setUiElementName(ViewId.terms_and_condition.toString())
                            .setDescription(UiEvent.open_terms_and_condition_screen.toString()));

                    Intent intent = new Intent(AboutActivity.this, TermsAndConditionsActivity.class);
                    intent.putExtra("extra_url", "http://static.wearables.example/app/eula.html");
                    intent.putExtra("extra_title", getResources().getString(R.string.terms_conditions_title));
                    intent.putExtra("terms_conditions_source", AboutActivity.class.getSimpleName());
                    startActivity(intent);
                } else {
                    makeToast(AboutActivity.this, getString(R.string.checkyourinternet), Toast.LENGTH_SHORT).show();
                }
            }
        };
        ss1.setSpan(clickableSpan1, 0, termsTextView.getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(ContextCompat.getColor(AboutActivity.this, lanvivel.commons.R.color.colorPrimary));
        ss1.setSpan(foregroundColorSpan1, 0, termsTextView.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsTextView.setText(ss1);
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.about_toolbar);
        // The title goes into the toolbar's own TextView, so the action bar's built-in title is
        // turned off below to keep it from showing twice.
        TextView toolbarTitleTextView = (TextView) toolbar.findViewById(R.id.title_toolbar);
        toolbarTitleTextView.setTextColor(ContextCompat.getColor(this, R.color.wallet_black));
        toolbarTitleTextView.setText(getResources().getString(lanvivel.commons.R.string.about_app));
        toolbarTitleTextView.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Must come after actionBar is assigned above, or the up arrow is never shown.
        enableHomeButton();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the back tap first, so the event is sent before the screen closes.
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(getScreenName())
                        .setUiElementName(ViewId.top_back_button.toString())
                        .setDescription(UiEvent.open_main_home_dashboard_screen.toString()));
                onBackPressed();
            }
        });
    }

    /**
     * Shows the up arrow on the action bar; it is public, but does nothing until setupToolbar has
     * run.
     */
    public void enableHomeButton() {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }
}
