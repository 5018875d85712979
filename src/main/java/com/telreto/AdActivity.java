/*
 * Shows an ad's content page full-screen in a WebView: it reads the AdServer extra, loads the
 * advert's content URL, and lets back step through web history before closing.
 */
package com.telreto;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telreto.bean.AdServer;

/**
 * 广告页：用WebView打开广告的contentURL
 */
public class AdActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features can no longer be requested once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AdServer adServer = (AdServer) getIntent().getSerializableExtra("adServer");
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接仍在本WebView中打开
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(adServer.getAdvert().getContentURL());
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
