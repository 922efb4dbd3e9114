/*
 * Requests medium-rectangle ads by setting parameter s to mr on a BannerAd, and refuses fetches
 * while throttled.
 */
package com.braneria.sdk.core;

import android.content.Context;

import com.braneria.sdk.GSAdErrorCode;

public class MediumRectangleAd extends BannerAd {

	public MediumRectangleAd(Context context) { 
		super(context);
		setParameter("s", "mr");
	}
	
	@Override
	public void requestAd() {
		if (isThrottlingFetches) {
			fireFailedToReceiveAd(GSAdErrorCode.FETCH_LIMIT_EXCEEDED);
		} else {
			super.requestAd();
		}
	}
	
	/**
	 * Static, so throttling started through one instance makes requestAd fail with
	 * FETCH_LIMIT_EXCEEDED on every instance until throttling stops.
	 */
	private static boolean isThrottlingFetches = false;
	
	@Override
	public void onStartThrottlingFetches() {
		isThrottlingFetches = true;
	}
	
	@Override
	protected void onStopThrottlingFetches() {
		isThrottlingFetches = false;
	}

	@Override
	public void onClickthroughFailure() {
	}

}
