package com.braneria.sdk;

/**
 * An ad that an app can listen to: a banner view or a full-screen ad.
 */
public interface GSAd {

    /**
     * @return true when an ad has been fetched and can be shown
     */
    boolean isAdReady();

    void addListener(GSAdListener listener);

    void removeListener(GSAdListener listener);
}
