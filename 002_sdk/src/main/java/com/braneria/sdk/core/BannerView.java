package com.braneria.sdk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.braneria.sdk.GSAd;
import com.braneria.sdk.GSAdErrorCode;
import com.braneria.sdk.GSAdListener;

/**
 * The {@code BannerView} is a <i>RelativeLayout</i> containing the <i>WebView</i> of a banner ad. It displays the ad
 * and refreshes it on request, optionally animating between the old and the new ad.
 */
public abstract class BannerView extends AdView implements GSAd {
	/** The ad model to be displayed in the view. Given to this view through {@link #setBannerAd} function call. */
	private BannerAd ad;
	/** Animation to use when showing a new ad. */
	private Animation animateIn;
	/** Listener to use to determine when ad has been fetched (to use with animations). */
	private BannerAdListener animationAdListener;
	
	/** Value of the <i>autoload</i> XML attribute (defaults to true when attributes are given). */
	private boolean autoload;
	
	/**
	 * Creates the {@code BannerView} within the designated &lt;com.braneria.sdk.core.BannerView&gt; tags
	 * and sets up its properties.
	 * 
	 * @param context Reference to application context.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyle The default style to apply to this view. If 0, no style will be applied (beyond what is included in the theme).
	 * This may either be an attribute resource, whose value will be retrieved from the current theme, or an explicit style resource. 
	 */
	public BannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		if(attrs != null) {
			autoload = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/lib/com.braneria.sdk", "autoload", true);
		}
	}

	/**
	 * Getter for the ad model associated with this view. Will be null if initialized without one and never gets one set that way.
	 * 
	 * @return The {@code BannerAd} object representing the ad displayed by this view.
	 */
	protected BannerAd getAd() {
		return ad;		
	}
	
	/**
	 * Sets a new ad model for this view. Initializes the {@code BannerAdVideoController} associated with this ad.
	 * 
	 * @param ad The new ad to display in this view.
	 */
	protected void setBannerAd(BannerAd ad) {
		this.ad = ad;
		super.setAd(this.ad);
		this.ad.setBannerView(this);
		setupVideoController();
	}
	
	/**
	 * Associates this view with the video controller of the current ad model, if there is an ad model.
	 */
	private void setupVideoController() {
		if(ad == null) {
			return;
		}

		ad.videoController.setBannerView(this);
	}
	
	/**
	 * Getter for the <i>autoload</i> property of the view.
	 * @return The value of the <i>autoload</i> XML attribute.
	 */
	protected boolean getAutoload() {
		return autoload;
	}
	
	@Override
	public int getId() {
		return ad.getId();
	}

	/**
	 * Refreshes the ad displayed in this view. It does this through actually requesting a new ad.
	 * This function does not animate between ads.
	 * 
	 */
	public void refresh() {
		this.refresh(false, null, null);
	}
	
	/**
	 * Refreshes the currently loaded ad, using default fade animations (alpha 100% to 0% for the old ad and
	 * 0% to 100% for the new one) if {@code doAnimation} is true.
	 */
	public void refresh(boolean doAnimation) {
		this.refresh(doAnimation, null, null);
	}
	
	/**
	 * Refreshes the currently loaded ad using animations specified by the user.
	 * 
	 * @param animateIn Animation to use for the new ad
	 * @param animateOut Animation to use for the old ad
	 */
	public void refresh(Animation animateIn, Animation animateOut) {
		this.refresh(true, animateIn, animateOut);
	}
	
	/**
	 * Function which begins fetching an ad and also begins inbound/outbound animations. Called from the other
	 * refresh functions. If the view has no ad model, nothing will occur.
	 * @param doAnimation Whether or not to handle animations in the refresh. If false, then nothing explicitly about animation will be
	 * handled whatsoever.
	 * @param animateIn Animation to use for new ad when the inbound transition is successful.
	 * @param animateOut Animation to use for old (currently visible ad) ad as the outbound transition begins.
	 */
	public void refresh(boolean doAnimation, Animation animateIn, Animation animateOut) {
		if(ad == null) {
			return;
		}
		
		ad.stopAccelerometer();
		setupVideoController();
		ad.visibilityHandled = doAnimation;
		
		if(doAnimation) {
			this.setAnimationIn(animateIn);
			this.startAnimationOut(animateOut);
		} else {
			this.stopAnimating();
			ad.requestAd();
		}
	}
	
	@Override
	public boolean isAdReady() {
		if(ad == null) {
			return false;
		}
		
		return ad.isAdReady();
	}

	@Override
	public void addListener(GSAdListener listener) {
		if(ad == null) {
			return;
		}
		
		ad.addListener(listener);
	}

	@Override
	public void removeListener(GSAdListener listener) {
		if(ad == null) {
			return;
		}
		
		ad.removeListener(listener);
	}
	
	private void stopAnimating() {
		if(animationAdListener != null) {
			this.clearAnimation();
			this.removeListener(animationAdListener);
			
			animationAdListener = null;
		}
	}
	
	private void setAnimationIn(Animation animateIn) {		
		if(animateIn != null) {
			this.animateIn = animateIn;
		} else {
			// We create the animation in code then
			this.animateIn = new AlphaAnimation(0, 1);
			this.animateIn.setDuration(500);
			this.animateIn.setFillAfter(true);
		}
		
		if(animationAdListener == null) {
			// We want to register this so animation for in happens appropriately once the ad has been fetched
			this.animationAdListener = new BannerAdListener();
			this.addListener(this.animationAdListener);
		}
	}
	
	private void startAnimationOut(Animation animateOut) {
		if(animateOut != null) {
			animateOut.setAnimationListener(new BannerAnimationListener());
			this.startAnimation(animateOut);
		} else {
			// We create the default animation in code
			Animation newAnimation = new AlphaAnimation(1, 0);	
			newAnimation.setDuration(500);
			newAnimation.setFillAfter(true);
			newAnimation.setAnimationListener(new BannerAnimationListener());
			
			this.startAnimation(newAnimation);
		}
	}
	
	// Listener for successful fetches from server to determine animations
	private class BannerAdListener implements GSAdListener {
		@Override
		public void onFetchedAd(GSAd ad) {
			final BannerView banner = BannerView.this;
			
			banner.post(new Runnable() {
				@Override
				public void run()
				{
					banner.startAnimation(animateIn);
					banner.ad.visibilityHandled = false;
					banner.ad.showAdWebView();
				}
			});
		}

		// Unused listener methods
		@Override
		public void onFailedToFetchAd(GSAd ad, GSAdErrorCode error) {}
		@Override
		public void onAdClickthrough(GSAd ad) {}
		@Override
		public void onAdDismissal(GSAd ad) {}
		@Override
		public void onAdExpansion(GSAd ad) {}
		@Override
		public void onAdCollapse(GSAd ad) {}
		@Override
		public void onAdResize(GSAd ad, int x, int y, int w, int h) {}
	}
	
	private class BannerAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			// Pull new ad and show it
			BannerView.this.ad.requestAd();
			
			// And remove listener
			animation.setAnimationListener(null);
		}

		// Unused listeners 
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {}
	}
}
