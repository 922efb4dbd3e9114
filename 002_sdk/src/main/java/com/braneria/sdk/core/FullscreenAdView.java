package com.braneria.sdk.core;

import android.content.Context;

import com.braneria.sdk.GSFullscreenAd;

/**
 * The view that GSFullscreenActivity shows: it holds the web view of the full-screen ad.
 */
public class FullscreenAdView extends AdView {

	public FullscreenAdView(Context context, GSFullscreenAd ad) {
		super(context, ad);
	}
}
