package com.braneria.sdk.core;

import android.content.Context;

import com.braneria.sdk.core.video.BannerAdVideoController;

/**
 * Banner ad model that exposes its video controller to the web view as the <i>Video</i> JavaScript interface.
 */
abstract class BannerAd extends AdModel {
	protected BannerAdVideoController videoController = new BannerAdVideoController(this);

	public BannerAd(Context context)
	{
		super(context);
		getWebView().addJavascriptInterface(videoController, "Video");
	}

}
