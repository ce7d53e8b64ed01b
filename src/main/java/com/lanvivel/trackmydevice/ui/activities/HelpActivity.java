/*
 * Builds the help screen. Two text views become tappable links: one opens the FAQ page in
 * TermsAndConditionsActivity and the other opens a troubleshooting document in FixProblemActivity.
 * A toolbar with a custom title and an up arrow returns to the previous screen. Each link checks
 * the network first; when online it logs a tap event and starts its screen with the address and
 * title as extras, and otherwise it shows a toast and nothing opens. setupToolbar stores the
 * action bar before calling enableHomeButton, which does nothing while that field is null.
 */
package com.lanvivel.trackmydevice.ui.activities;

import android.content.Intent;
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
import unnamed.AppUtils;
import unnamed.EventParamsBuilder;
import unnamed.ScreenName;
import unnamed.UiEvent;
import unnamed.ViewId;
import android.support.v4.content.ContextCompat;

public class HelpActivity extends CloveBaseActivity {

    /**
     * Filled in by setupToolbar; enableHomeButton relies on it being non-null.
     */
    private ActionBar actionBar;

    @Override
    public String getScreenName() {
        return ScreenName.help_screen.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Both setup methods find views by id, so they must run after setContentView.
        setupLinks();
        setupToolbar();
    }

    private void setupLinks() {
        TextView faqTextView, fixProblemTextView;
        faqTextView = (TextView) findViewById(R.id.faqTextView);
        fixProblemTextView = (TextView) findViewById(R.id.fixProblemTextView);

        // The spans cover the whole text, from index 0 to its length, so a tap anywhere on it
        // counts as a click.
        SpannableString ss = new SpannableString(faqTextView.getText().toString());
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Offline taps log no event and open nothing.
                if (AppUtils.isNetworkAvailable(HelpActivity.this)) {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                            .setScreenName(getScreenName())
                            .setUiElementName(ViewId.faq_button.toString())
                            .setDescription(UiEvent.open_faq_screen.toString()));
                    // The three extras give TermsAndConditionsActivity the page address, the
                    // toolbar title and this screen's name.
                    Intent intent = new Intent(HelpActivity.this, TermsAndConditionsActivity.class);
                    intent.putExtra("extra_url", "http://www.watchbrand.example/in-en/Accessories/SmartWallet/FAQ");
                    intent.putExtra("extra_title", getResources().getString(R.string.faq));
                    intent.putExtra("terms_conditions_source", HelpActivity.class.getSimpleName());
                    startActivity(intent);
                } else {
                    makeToast(HelpActivity.this, getString(R.string.checkyourinternet), Toast.LENGTH_SHORT).show();
                }
            }
        };
        ss.setSpan(clickableSpan, 0, faqTextView.getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Colors the link text with the shared colorPrimary resource.
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(HelpActivity.this, lanvivel.commons.R.color.colorPrimary));
        ss.setSpan(foregroundColorSpan, 0, faqTextView.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        faqTextView.setText(ss);
        // Without LinkMovementMethod the ClickableSpan would draw, but clicks on it would never
        // reach onClick.
        faqTextView.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString ss1 = new SpannableString(fixProblemTextView.getText().toString());
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                if (AppUtils.isNetworkAvailable(HelpActivity.this)) {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                            .setScreenName(getScreenName())
                            .setUiElementName(ViewId.fix_a_problem_button.toString())
                            .setDescription(UiEvent.open_fix_a_problem_screen.toString()));
                    // FixProblemActivity reads only extra_url and extra_title, so no source extra
                    // is sent; it shows this address through the Google Docs viewer.
                    startActivity(new Intent(HelpActivity.this, FixProblemActivity.class)
                            .putExtra("extra_url", "https://docs.wearables.example/smart-wallet/troubleshoot-v1.pdf")
                            .putExtra("extra_title", getResources().getString(R.string.fix_problem_title)));
                } else {
                    makeToast(HelpActivity.this, getString(R.string.checkyourinternet), Toast.LENGTH_SHORT).show();
                }
            }
        };
        ss1.setSpan(clickableSpan1, 0, fixProblemTextView.getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(ContextCompat.getColor(HelpActivity.this, lanvivel.commons.R.color.colorPrimary));
        ss1.setSpan(foregroundColorSpan1, 0, fixProblemTextView.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        fixProblemTextView.setText(ss1);
        fixProblemTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.help_toolbar);
        // The title is placed in this TextView, and the action bar's own title is hidden below so
        // it appears only once.
        TextView toolbarTitleTextView = (TextView) toolbar.findViewById(R.id.title_toolbar);
        toolbarTitleTextView.setTextColor(ContextCompat.getColor(this, R.color.wallet_black));
        toolbarTitleTextView.setText(getResources().getString(R.string.help_title));
        toolbarTitleTextView.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Works only because actionBar was assigned just above.
        enableHomeButton();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back tap is logged before onBackPressed closes the screen.
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(getScreenName())
                        .setUiElementName(ViewId.top_back_button.toString())
                        .setDescription(UiEvent.open_main_home_dashboard_screen.toString()));
                onBackPressed();
            }
        });
    }

    /**
     * Adds the up arrow; any call made before setupToolbar has no effect.
     */
    public void enableHomeButton() {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }
}
