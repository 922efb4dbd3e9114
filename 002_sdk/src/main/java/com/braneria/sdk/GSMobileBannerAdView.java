package com.braneria.sdk;

import android.content.Context;
import android.util.AttributeSet;

import com.braneria.sdk.core.BannerView;
import com.braneria.sdk.core.MobileBannerAd;
import com.braneria.sdk.core.Preferences;

/**
 * GSMobileBannerAdView is a sub-class of BannerView and contains a MobileBannerAd ad to be displayed.
 * This class can be used in 2 ways:
 * <ol><li>Manually calling the constructor GSMobileBannerAdView(context);</li>
 * <li>Loading one from the layout.xml file by including the following line into your layout file:
 * <blockquote><pre>&lt;com.braneria.sdk.GSMobileBannerAdView android:id="@+id/braneriaAd" android:layout_width="320dp" android:layout_height="50dp" /&gt;</pre></blockquote></li></ol>
 * <p>
 * If autoload is enabled, an ad is requested as soon as the view is constructed.
 */
public final class GSMobileBannerAdView extends BannerView {

    /** Create the Mobile Banner Ad Viewer */
	public GSMobileBannerAdView(Context context, AttributeSet attrs) {
		// Every constructor ends in the private one. The layout constructors pass a null GUID and
		// depend on one already stored in Preferences.
		this(context, attrs, 0);
	}
	
	/** Create the Mobile Banner Ad Viewer */
	public GSMobileBannerAdView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, null);
	}
	
	/** Create the Mobile Banner Ad Viewer */
	public GSMobileBannerAdView(Context context) {
		this(context, (String) null);
	}
	
	/** Create the Mobile Banner Ad Viewer with the parameter GUID */
	public GSMobileBannerAdView(Context context, String guid) {
		this(context, null, 0, guid);
	}
	
	/** Create the Mobile Banner Ad Viewer with the parameter GUID */
	private GSMobileBannerAdView(Context context, AttributeSet attrs, int defStyle, String guid) {
		super(context, attrs, defStyle);
		MobileBannerAd ad = new MobileBannerAd(context);
		this.setBannerAd(ad);
		// The guid argument is stored only when Preferences has no GUID, so the first stored value
		// is kept for all later ads.
		if(!Preferences.containsKey(Preferences.Key.GUID)) {
		    Preferences.setGuid(guid);
		}
		ad.setParameter("guid", Preferences.getGuid());

		// Autoload requests an ad only after the guid parameter is in place, so the first request
		// carries it.
		if(super.getAutoload()) {
		    ad.requestAd();
		}
	}

}
