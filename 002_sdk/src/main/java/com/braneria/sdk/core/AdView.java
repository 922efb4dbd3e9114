/*
 * Shows an ad model's web view as a child of this layout; setAd ignores a new model while one is
 * linked, and unlinkAd detaches the web view so another can be set.
 */
package com.braneria.sdk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class AdView extends RelativeLayout {
	private AdModel adModel; 
	
	public AdView(Context context, AdModel adModel) {
		// Builds the layout with no XML attributes or default style before linking the given
		// model.
		this(context, null, 0);
		
		this.adModel = adModel;
		addView(adModel.getWebView());
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	protected void setAd(AdModel adModel) {
		if(this.adModel != null) {
			return;
		}
		
		addView(adModel.getWebView());
		this.adModel = adModel;
	}
	
	public void unlinkAd() {
		removeView(adModel.getWebView());
		adModel = null;
	}
}
