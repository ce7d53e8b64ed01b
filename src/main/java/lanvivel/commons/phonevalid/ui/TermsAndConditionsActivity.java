/*
 * Shows a web page in a WebView under a custom toolbar, taking the URL, the title and the caller's
 * name from intent extras. A WebViewClient keeps every navigation inside the view and shows one
 * progress dialog while a page loads. The dialog is hidden when the page finishes or when an error
 * arrives. The title also selects the analytics screen name, and the toolbar's back arrow logs a
 * tap event chosen by the caller's name before going back.
 */
package lanvivel.commons.phonevalid.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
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
import lanvivel.commons.R;

import unnamed.AnalyticsAction;
import unnamed.AppUtils;
import android.support.v4.content.ContextCompat;
import unnamed.EnterNumberFragment;
import unnamed.EventParamsBuilder;
import unnamed.ScreenName;
import unnamed.UiEvent;
import unnamed.ViewId;

public class TermsAndConditionsActivity extends CloveBaseActivity {

	private WebView webView;
	private final String tag = TermsAndConditionsActivity.class.getSimpleName();
	private ActionBar actionBar;
	private String sourceActivity = "";

	@Override
	public String getScreenName() {
		// A case-insensitive match with the privacy-policy or FAQ string selects those screens,
		// and any other title counts as terms and conditions; the extra_title extra is expected to
		// be present.
		final String title = getIntent().getStringExtra("extra_title");
		if(title.equalsIgnoreCase(getString(R.string.privacy_policy_title))){
			return ScreenName.privacy_policy_screen.toString();
		} else if(title.equalsIgnoreCase(getResources().getString(R.string.faq))){
			return ScreenName.faq_screen.toString();
		} else {
			return ScreenName.terms_and_conditions_screen.toString();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_and_conditions);

		final String url = getIntent().getStringExtra("extra_url");
		setupToolbar(getIntent().getStringExtra("extra_title"));

		webView = (WebView) findViewById(R.id.terms_webview);

		// The caller's name, compared in the back-button handler to choose which analytics event
		// to log.
		sourceActivity = getIntent().getStringExtra("terms_conditions_source");

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);

		// One dialog is shared by every page load in this activity.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait...");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps links inside this WebView instead
				// of handing them to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Redirects trigger onPageStarted again; the check keeps the dialog from being
				// shown twice.
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressDialog.isShowing() && !isFinishing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// The error callbacks also close the dialog, so a failed load does not leave it on
				// screen.
				if (progressDialog.isShowing() && !isFinishing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onReceivedHttpError(
					WebView view,
					WebResourceRequest request,
					WebResourceResponse errorResponse) {
				if (progressDialog.isShowing() && !isFinishing()) {
					progressDialog.dismiss();
				}
			}

		});
		webView.loadUrl(url);
	}

	private void setupToolbar(String title) {
		Toolbar toolbar = (Toolbar) findViewById(R.id.terms_and_condition_toolbar);
		TextView mToolbarText=(TextView) toolbar.findViewById(R.id.title_toolbar);
		mToolbarText.setTextColor(ContextCompat.getColor(this,R.color.wallet_black));
		mToolbarText.setText(title);
		mToolbarText.setVisibility(View.VISIBLE);

		// setSupportActionBar must run before getSupportActionBar, which configureActionBar relies
		// on; the built-in title is hidden because the toolbar's TextView already shows it.
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
		}
		configureActionBar();

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The caller's name is matched case-insensitively; an unknown caller logs no
				// event, but back navigation still happens.
				if(sourceActivity.equalsIgnoreCase(EnterNumberFragment.class.getSimpleName())) {
					AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
							.setScreenName(getScreenName())
							.setUiElementName(ViewId.top_back_button.toString())
							.setDescription(UiEvent.open_mobile_number_verification_screen.toString()));
				} else if(sourceActivity.equalsIgnoreCase("HelpActivity")) {
					AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
							.setScreenName(getScreenName())
							.setUiElementName(ViewId.top_back_button.toString())
							.setDescription(UiEvent.open_help_screen.toString()));
				} else if(sourceActivity.equalsIgnoreCase("AboutActivity")) {
					AppUtils.logEvent(AnalyticsAction.kh_tap.toString(), EventParamsBuilder.create()
							.setScreenName(getScreenName())
							.setUiElementName(ViewId.top_back_button.toString())
							.setDescription(UiEvent.open_about_screen.toString()));
				}
				onBackPressed();
			}
		});
	}

	/**
	 * Shows the up arrow and home affordance, and does nothing when no action bar has been set.
	 */
	public void configureActionBar() {
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
	}
}
