package com.braneria.sdk;

import android.content.Context;
import android.util.AttributeSet;

import com.braneria.sdk.core.BannerView;
import com.braneria.sdk.core.LeaderboardAd;
import com.braneria.sdk.core.Preferences;

/**
 * GSLeaderboardAdView is a sub-class of BannerView and contains a LeaderboardAd ad to be displayed.
 * This class can be used in 2 ways:
 * <ol><li>Manually calling the constructor GSLeaderboardAdView(context);</li>
 * <li>Loading one from the layout.xml file by including the following line into your layout file:
 * <blockquote><pre>&lt;com.braneria.sdk.GSLeaderboardAdView android:id="@+id/braneriaAd" /&gt;</pre></blockquote></li></ol>
 * <p>
 * If autoload is enabled, an ad is requested as soon as the view is constructed.
 */
public class GSLeaderboardAdView extends BannerView {

    /** Creates a new instance of GSLeaderboardAdView */
	public GSLeaderboardAdView(Context context, AttributeSet attrs) {
		// Every constructor ends in the private one. The layout-inflation path passes a null GUID,
		// so it relies on a GUID already stored in Preferences.
		this(context, attrs, 0);
	}
	
	/** Creates a new instance of GSLeaderboardAdView */
	public GSLeaderboardAdView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, null);
	}
	
	/** Creates a new instance of GSLeaderboardAdView */
	public GSLeaderboardAdView(Context context) {
		this(context, (String) null);
	}
	
	/** Creates a new instance of GSLeaderboardAdView */
	public GSLeaderboardAdView(Context context, String guid) {
		this(context, null, 0, guid);
	}
	
	/** Creates a new instance of GSLeaderboardAdView */
	private GSLeaderboardAdView(Context context, AttributeSet attrs, int defStyle, String guid) {
		super(context, attrs, defStyle);
		LeaderboardAd ad = new LeaderboardAd(context);
		this.setBannerAd(ad);
		// A stored GUID always wins; the guid argument, possibly null, is only saved when none
		// exists yet.
		if(!Preferences.containsKey(Preferences.Key.GUID)) {
		    Preferences.setGuid(guid);
		}
		ad.setParameter("guid", Preferences.getGuid());
		// The request is made after the guid parameter is set, so the first request carries it.
		if(super.getAutoload()) {
		    ad.requestAd();
		}
	}

}
