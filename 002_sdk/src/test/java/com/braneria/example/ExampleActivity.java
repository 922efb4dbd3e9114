/*
 * Sample activity that puts a mobile banner in a vertical layout and fetches a full-screen ad,
 * registering itself as the listener of both. Every listener callback logs under the Example tag,
 * naming the ad by comparing it with fullscreenAd. Only a successful fetch of the full-screen ad
 * does more, by displaying that ad at once.
 */
package com.braneria.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.braneria.sdk.GSAd;
import com.braneria.sdk.GSAdErrorCode;
import com.braneria.sdk.GSAdListener;
import com.braneria.sdk.GSFullscreenAd;
import com.braneria.sdk.GSMobileBannerAdView;

/**
 * The example app: a mobile banner at the top of its screen, and a full-screen ad shown as soon as it is fetched.
 */
public class ExampleActivity extends Activity implements GSAdListener {
    /**
     * ExampleHost counts fetch answers and prints log lines by this tag.
     */
    static final String TAG = "Example";

    // The application ID the ad server knows this app by.
    private static final String APPLICATION_ID = "4f2a9c1e-7b3d-4e8a-9c6f-1d2e3f4a5b6c";

    /**
     * Package-visible so that ExampleHost can reach the banner and the full-screen ad.
     */
    GSMobileBannerAdView banner;
    GSFullscreenAd fullscreenAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        banner = new GSMobileBannerAdView(this, APPLICATION_ID);
        banner.addListener(this);
        // The height is 50 density-independent pixels: on a display density of 2.0 the banner gets
        // 100 pixels.
        layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (50 * getResources().getDisplayMetrics().density)));
        // A banner made in code does not load by itself.
        banner.refresh();

        fullscreenAd = new GSFullscreenAd(this, APPLICATION_ID);
        fullscreenAd.addListener(this);
        fullscreenAd.fetch();
    }

    private String name(GSAd ad) {
        // Any ad other than fullscreenAd is reported as the banner, since only these two ads are
        // listened to.
        return ad == fullscreenAd ? "full-screen ad" : "banner";
    }

    @Override
    public void onFetchedAd(GSAd ad) {
        Log.i(TAG, "onFetchedAd: " + name(ad));
        // The full-screen ad is displayed as soon as its fetch succeeds; a banner's fetch needs no
        // further call.
        if (ad == fullscreenAd) {
            fullscreenAd.display();
        }
    }

    @Override
    public void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode) {
        Log.i(TAG, "onFailedToFetchAd: " + name(ad) + " " + errorCode);
    }

    @Override
    public void onAdClickthrough(GSAd ad) {
        Log.i(TAG, "onAdClickthrough: " + name(ad));
    }

    @Override
    public void onAdDismissal(GSAd ad) {
        Log.i(TAG, "onAdDismissal: " + name(ad));
    }

    @Override
    public void onAdExpansion(GSAd ad) {
        Log.i(TAG, "onAdExpansion: " + name(ad));
    }

    @Override
    public void onAdCollapse(GSAd ad) {
        Log.i(TAG, "onAdCollapse: " + name(ad));
    }

    @Override
    public void onAdResize(GSAd ad, int left, int top, int width, int height) {
        Log.i(TAG, "onAdResize: " + name(ad) + " " + left + "," + top + " " + width + "x" + height);
    }
}
