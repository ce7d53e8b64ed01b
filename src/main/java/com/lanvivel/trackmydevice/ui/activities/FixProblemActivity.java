/*
 * Shows a document inside a WebView by passing the address it was launched with through the Google
 * Docs viewer, and titles the toolbar with the title it was given. onCreate reads the extra_url
 * and extra_title extras, builds the viewer address, and installs a WebViewClient that keeps
 * navigation inside the WebView and shows a progress dialog while pages load; only then does it
 * start the load. The dialog opens when a page starts and closes when the page finishes or either
 * error callback fires.
 */
package com.lanvivel.trackmydevice.ui.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;

import com.coveiot.android.titanwallet.R;

import unnamed.AnalyticsAction;
import unnamed.AppUtils;
import unnamed.EventParamsBuilder;
import unnamed.ScreenName;
import unnamed.UiEvent;
import unnamed.ViewId;
import android.support.v4.content.ContextCompat;

public class FixProblemActivity extends CloveBaseActivity {

    private WebView webView;
    private ActionBar actionBar;
    private final String className = FixProblemActivity.class.getSimpleName();

    @Override
    public String getScreenName() {
        return ScreenName.fix_a_problem_screen.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the terms layout, so the WebView and toolbar ids below belong to that layout.
        setContentView(R.layout.activity_terms_and_conditions);
        // Set by the caller; HelpActivity passes a document address and a title.
        String url = getIntent().getStringExtra("extra_url");
        setupToolbar(getIntent().getStringExtra("extra_title"));
        webView = (WebView) findViewById(R.id.terms_webview);
        getIntent();
        // The document is shown through the Google Docs viewer
        String gDocsUrl = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is turned on for the viewer page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // One dialog is created and shared by every page load; the callbacks show it only when
        // hidden and dismiss it only when showing, so repeated starts or finishes don't stack
        // dialogs.
        final ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Please wait...");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Skips the dialog once the activity is finishing, since a dialog can't be
                // attached to a window that is going away.
                if (!FixProblemActivity.this.isFinishing()) {
                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadingDialog.isShowing() && !FixProblemActivity.this.isFinishing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (loadingDialog.isShowing() && !FixProblemActivity.this.isFinishing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (loadingDialog.isShowing() && !FixProblemActivity.this.isFinishing()) {
                    loadingDialog.dismiss();
                }
            }
        });
        webView.loadUrl(gDocsUrl);
    }

    private void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.terms_and_condition_toolbar);
        TextView toolbarTitleTextView = (TextView) toolbar.findViewById(R.id.title_toolbar);
        toolbarTitleTextView.setTextColor(ContextCompat.getColor(this, R.color.wallet_black));
        toolbarTitleTextView.setText(title);
        toolbarTitleTextView.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        enableHomeButton();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the back tap, then returns to the previous screen.
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
                        .setScreenName(getScreenName())
                        .setUiElementName(ViewId.top_back_button.toString())
                        .setDescription(UiEvent.open_help_screen.toString()));
                onBackPressed();
            }
        });
    }

    public void enableHomeButton() {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }
}
