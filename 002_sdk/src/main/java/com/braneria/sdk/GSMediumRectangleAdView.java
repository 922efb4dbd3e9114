package com.braneria.sdk;

import android.content.Context;
import android.util.AttributeSet;

import com.braneria.sdk.core.BannerView;
import com.braneria.sdk.core.MediumRectangleAd;
import com.braneria.sdk.core.Preferences;

/**
 * GSMediumRectangleAdView is a sub-class of BannerView and contains a MediumRectangleAd ad to be displayed.
 * This class can be used in 2 ways:
 * <ol><li>Manually calling the constructor GSMediumRectangleAdView(context);</li>
 * <li>Loading one from the layout.xml file by including the following line into your layout file:
 * <blockquote><pre>&lt;com.braneria.sdk.GSMediumRectangleAdView android:id="@+id/braneriaAd" /&gt;</pre></blockquote></li></ol>
 * <p>
 * If autoload is enabled, an ad is requested as soon as the view is constructed.
 */
public final class GSMediumRectangleAdView extends BannerView {
	
	/** Construct the MediumRectangle Ad View */
	public GSMediumRectangleAdView(Context context, AttributeSet attrs) {
		// Every constructor ends in the private one. Inflating from a layout passes a null GUID,
		// so a GUID must already be stored in Preferences.
		this(context, attrs, 0);
	}
	
	/** Construct the MediumRectangle Ad View */
	public GSMediumRectangleAdView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, null);
	}
	
	/** Construct the MediumRectangle Ad View */
	public GSMediumRectangleAdView(Context context) {
		this(context, (String) null);
	}
	
	/** Construct the MediumRectangle Ad View */
	public GSMediumRectangleAdView(Context context, String guid) {
		this(context, null, 0, guid);
	}
	
	/** Construct the MediumRectangle Ad View */
	private GSMediumRectangleAdView(Context context, AttributeSet attrs, int defStyle, String guid) {
		super(context, attrs, defStyle);
        MediumRectangleAd ad = new MediumRectangleAd(context);
        this.setBannerAd(ad);
        // An existing stored GUID is never replaced; the argument is saved only when none is
        // stored, even if it is null.
        if(!Preferences.containsKey(Preferences.Key.GUID)) {
            Preferences.setGuid(guid);
        }
        ad.setParameter("guid", Preferences.getGuid());
        // The request is made only after the guid parameter is set, so the first autoloaded
        // request includes it.
        if(super.getAutoload()) {
            ad.requestAd();
        }
	}

}
