package com.braneria.sdk;

import com.braneria.sdk.utils.NetworkStatus;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Test helper: a listener that writes down what it hears, one word each ("fetched", "failed NO_AD", ...).
 */
@SuppressWarnings("serial")
class Heard extends ArrayList<String> implements GSAdListener {
    /** The ad that the last event was handed. */
    volatile GSAd from;

    public void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode) { heard(ad, "failed " + errorCode); }
    public void onFetchedAd(GSAd ad) { heard(ad, "fetched"); }
    public void onAdClickthrough(GSAd ad) { heard(ad, "clickthrough"); }
    public void onAdDismissal(GSAd ad) { heard(ad, "dismissal"); }
    public void onAdExpansion(GSAd ad) { heard(ad, "expansion"); }
    public void onAdCollapse(GSAd ad) { heard(ad, "collapse"); }
    public void onAdResize(GSAd ad, int left, int top, int width, int height) { heard(ad, "resize"); }

    private void heard(GSAd ad, String what) {
        from = ad;
        add(what);
    }

    /** Waits for the next event and takes it. */
    String next() throws Exception {
        StandInAds.await(() -> !isEmpty());
        return remove(0);
    }

    /** NetworkStatus keeps the first context it is given, while each test has a new application: drop it. */
    static void forgetNetworkStatus() throws Exception {
        Field singleton = NetworkStatus.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }
}
