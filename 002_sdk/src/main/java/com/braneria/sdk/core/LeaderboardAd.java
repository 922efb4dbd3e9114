package com.braneria.sdk.core;

import android.content.Context;

import com.braneria.sdk.GSAdErrorCode;

public class LeaderboardAd extends BannerAd {
	/** Flag indicating if we need to throttle the fetches to the server for the leaderboard. Static, so shared by all leaderboard ads. */
	private static boolean isThrottlingFetches = false;
	
	public LeaderboardAd(Context context)
	{
		super(context);
		setParameter("s", "lb");
	}
	
	@Override
	public void requestAd() {
		if(isThrottlingFetches) {
			fireFailedToReceiveAd(GSAdErrorCode.FETCH_LIMIT_EXCEEDED);
		} else {
			super.requestAd();
		}
	}

	@Override
	public void onStartThrottlingFetches() {
		isThrottlingFetches = true;
	}

	@Override
	protected void onStopThrottlingFetches() {
		isThrottlingFetches = false;
	}

	@Override
	public void onClickthroughFailure() {}

}
