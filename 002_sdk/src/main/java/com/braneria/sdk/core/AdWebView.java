package com.braneria.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braneria.sdk.core.cta.AbstractClickToAction;
import com.braneria.sdk.core.cta.ClickToActionFactory;
import com.braneria.sdk.utils.ThreadUtil;

/**
 * The web view an ad runs in. Links the ad opens become click-to-actions.
 */
public class AdWebView extends WebView {
	private final AdModel adModel;

	@SuppressLint("SetJavaScriptEnabled")
	public AdWebView(Context context, AdModel adModel) {
		super(context);
		this.adModel = adModel;
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new AdWebViewClient());
	}

	/**
	 * Runs script in the ad, on the UI thread.
	 */
	public void execJavascript(final String javascript) {
		if (ThreadUtil.isUiThread()) {
			evaluateJavascript(javascript, null);
		} else {
			UiThreadHandler.post(new Runnable() {
				public void run() {
					evaluateJavascript(javascript, null);
				}
			});
		}
	}

	/**
	 * Clearing the view drops the loaded ad, so the model is no longer ready.
	 */
	@Override
	public void clearView() {
		super.clearView();
		adModel.setAdReady(false);
	}

	private class AdWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AbstractClickToAction action = ClickToActionFactory.make(url);
			if (action != null) {
				adModel.fireAdClickthrough();
				action.perform(adModel);
			}
			return true;
		}
	}
}
