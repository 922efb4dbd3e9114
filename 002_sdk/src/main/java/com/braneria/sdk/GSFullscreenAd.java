package com.braneria.sdk;

import android.content.Context;
import android.content.Intent;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.FullscreenAdController;
import com.braneria.sdk.core.Log;
import com.braneria.sdk.core.Preferences;
import com.braneria.sdk.core.video.FullscreenAdVideoController;

/**
 * Represents an interstitial ad that takes up the entire screen.
 * Instantiate a GSFullscreenAd object and adopt the {@link GSAdListener} interface for receiving event notifications
 * for fullscreen ads delivered by {@link FullscreenAdController}.
 * 
 * <pre>
    {@code
    public class MyAppActivity extends Activity implements GSAdListener {
        // This Activity will serve as the delegate the ad, and must implemenet the GSAdListener interface.
        
        private GSFullscreenAd ad;
        
        // This application ID must be replaced with a valid ID.
        private static final String APPLICATION_ID = "YOUR_APPLICATION_ID_HERE";
        
        @Override
        public void onCreate(Bundle icicle) {
            super.onCreate(icicle);
            setContentView(R.layout.main);
        
            ad = new GSFullscreenAd(this, APPLICATION_ID);
            // The delegate of the ad must be assigned prior to fetching said ad.
            ad.addListener(this);
            ad.fetch();
        }
        
        @Override
        public void onFailedToFetchAd( GSAd inAd, GSAdErrorCode errorCode) {
            if(inAd == ad) {
                if(errorCode == GSAdErrorCode.NO_AD) {
                    // The AdListener has determined that the inAd failed to receive an ad
                    // due to a lack of available ads.
                }
            }
        }
        
        @Override
        public void onFetchedAd( GSAd inAd) {
            if(inAd == ad) {
                // Perform an operation when an ad instance successfully fetches.
                ad.display();
            }
        }
        
        @Override
        public void onAdClickthrough( GSAd inAd) {
            // Perform an operation when this particular ad clicks through.
        }
        
        @Override
        public void onAdDismissal(GSAd inAd) {
            // Perform an operation when this particular ad is dismissed.
        }
        
        @Override
        public void onAdExpansion( GSAd inAd) {
            // Perform an operation when this particular ad expands.
        }
        
        @Override
        public void onAdResize( GSAd inAd, int toLeft, int toTop, int width, int height) {}
        
        @Override
        public void onAdCollapse( GSAd inAd) {}
    }
 </pre> 
 */
public class GSFullscreenAd extends AdModel {

    /**
     * The full screen ad currently being displayed
     */
    public static GSFullscreenAd adToDisplay;
    
    /**
     * Indicates whether we should be holding back on requesting fullscreen ads
     */
    private static boolean isThrottlingFetches = false;

    private FullscreenAdController controller;
    
    protected FullscreenAdVideoController videoController;
    
    /**
     * Indicates whether the user had any form of interaction with the full screen ad.
     * True if the ad was clicked through or dismissed.
     * It's used to close the ad through RAC when it wasn't explicit user interaction, for example screen time-outs.
     * */
    private boolean hadInteraction = false;
    
    /**
     * Used in calls to open new activities.
     */
    private Context appContext;
    
    /**
     * Constructs a fullscreen ad. The GUID parameter set outside of the constructor
     * prior to the fetch() method being called.
     * 
     * @param context the context to use
     */
    public GSFullscreenAd(Context context) {
        this(context, null);
    }

    /**
     * Constructs a fullscreen ad. If a GUID is already stored in Preferences,
     * the GUID parameter is ignored.
     * 
     * @param context the context to use
     * @param guid the guid to use
     */
    public GSFullscreenAd(Context context, String guid) {
        // The guid argument is only stored when Preferences holds no GUID yet, so the first stored
        // GUID is used by every ad created afterwards.
        super(context);
        
        appContext = context.getApplicationContext();
        
        this.setParameter("s", "fs");
        
        if(!Preferences.containsKey(Preferences.Key.GUID)) {
            Preferences.setGuid(guid);
        }
        
        this.setParameter("guid", Preferences.getGuid());
        
        controller = new FullscreenAdController();
        // The controllers are exposed to the ad's JavaScript as "FullscreenController" and
        // "Video"; those names must match what the ad script calls.
        getWebView().addJavascriptInterface(controller, "FullscreenController");
        
        videoController = new FullscreenAdVideoController(this);
        getWebView().addJavascriptInterface(videoController, "Video");

        // Registered internally so clickthroughs and dismissals set hadInteraction, which
        // GSFullscreenActivity.onStop() checks.
        super.addListener(new FullscreenAdListener());
    }

    /**
     * Asks the ad's JavaScript to close the ad rather than finishing the activity directly.
     */
    void closeThroughRAC() {
        this.getWebView().execJavascript("RAC.close();");
    }
    
    boolean hadInteraction() {
        return hadInteraction;
    }

    @Override
    public void onStartThrottlingFetches() {
        // Static, so throttling applies to every fullscreen ad until onStopThrottlingFetches().
        isThrottlingFetches = true;
    }

    @Override
    public void onStopThrottlingFetches() {
        isThrottlingFetches = false;
    }
    
    public void setActivity(GSFullscreenActivity activity) {
        controller.setActivity(activity);
    }

    public int getOrientation() {
         return controller.getOrientation();
    }
    
    public void clearControllerState() {
        controller.clearControllerState();
    }
    
    @Override
    public void onClickthroughFailure() {
        // A failed clickthrough closes the fullscreen ad.
        controller.close();
    }

    /**
     * This method checks whether a fetch should actually take place, then requests an ad.
     */
    public synchronized void fetch() {
        // Checked in order. A displayed ad blocks fetching. A ready ad is reported as cached with
        // no new request. Only after both does throttling turn the fetch into a
        // FETCH_LIMIT_EXCEEDED failure.
        if (isDisplayed()) {
            Log.w("There's an ad already displayed. Cannot request another ad at this time.");
            return;
        }
        
        if (isAdReady()) {
            // Fire the ad cached event and then return
            fireAdCached();
            return;
        }
        
        if (isThrottlingFetches) {
            // Fire the fetch limit exceeded failure and then return
            fireFailedToReceiveAd(GSAdErrorCode.FETCH_LIMIT_EXCEEDED);
            return;
        }
        
        requestAd();
    }
      
    /**
     * Displays the fullscreen ad.
     */
    public synchronized void display() {
        // Returns quietly, with no error to the caller, when the ad is not ready or any fullscreen
        // ad is already shown.
        if (!isAdReady()) {
            // ad is not ready, do nothing
            return;
        }
        
        if (adToDisplay != null) {
            // there's an ad already displayed
            return;
        }
        
        // Set before the activity starts, because its onCreate reads it and closes at once if it
        // is null.
        adToDisplay = this;
        hadInteraction = false;

        Intent i = new Intent(appContext, GSFullscreenActivity.class);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appContext.startActivity(i);
    }
    
    /**
     * Full-screen ad event listener.
     * Listener used to set instance variable to handle closing behavior.
     *
     */
    private class FullscreenAdListener implements GSAdListener {
        @Override
        public void onAdClickthrough(GSAd ad) {
            hadInteraction = true;
        }
        
        @Override
        public void onAdDismissal(GSAd ad) {
            hadInteraction = true;
        }
        
        @Override
        public void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode) {}
        
        @Override
        public void onFetchedAd(GSAd ad) {}
        
        @Override
        public void onAdExpansion(GSAd ad) {}
        
        @Override
        public void onAdCollapse(GSAd ad) {}

        @Override
        public void onAdResize(GSAd ad, int left, int top, int width,
                int height) {
            // Do nothing
        }
    }
}
