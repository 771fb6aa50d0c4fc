package com.obravik.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obravik.R;
import com.obravik.utils.AnalyticsHelper;
import com.obravik.utils.drupal.DrupalUtility;

/**
 * Shows the site's registration page, where a new account is made.
 */
public class SignupActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		WebView webView = (WebView) findViewById(R.id.webview);
		// Pages that the form leads to stay in this view.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(DrupalUtility.getSiteUrl() + "/user/register");
		AnalyticsHelper.trackPageView("SignupPage", this);
	}
}
