package com.braneria.sdk.core;

import android.content.Context;

import com.braneria.sdk.GSAdErrorCode;

/**
 * A {@link BannerAd} that requests mobile banner ads.
 */
public class MobileBannerAd extends BannerAd {

	public MobileBannerAd(Context context) {
		super(context);

		// Same key MediumRectangleAd sets to "mr".
		setParameter("s", "mb");
	}

	@Override
	public void requestAd() {
		// If fetches are being throttled, don't do the fetch
		if (isThrottlingFetches) {
			fireFailedToReceiveAd(GSAdErrorCode.FETCH_LIMIT_EXCEEDED);
		} else {
			super.requestAd();
		}
	}

	/**
	 * Static, so throttling started by any MobileBannerAd blocks fetches for every instance until
	 * onStopThrottlingFetches.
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
