package com.braneria.sdk;

/**
 * A callback interface that responds to both successful and unsuccessful ad fetches. Ad fetching is an asynchronous task,
 * so developers must implement this interface in order to know whether an ad has been fetched successfully. Ad listeners
 * must be set before calling {@link GSAd#fetch()}
 * 
 */
public interface GSAdListener {

    /** The listener interface for receiving onFailedToReceiveAd events. The class that is interested in
     * processing a onFailedToReceiveAd event implements this interface, and the object created with that class is registered
     * with a component using the component's <code>addListener</code>
     * method. When the onFailedToReceiveAd event occurs, that object's appropriate method is invoked.
     * 
     * @param ad
     *            ad that triggered the event
     * @param errorCode
     *            error code of the failure */
    void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode);

    /** The listener interface for receiving onFetchedAd events.
     * The class that is interested in processing a onFetchedAd
     * event implements this interface, and the object created
     * with that class is registered with a component using the
     * component's <code>addListener</code> method. When
     * the onFetchedAd event occurs, that object's appropriate
     * method is invoked.
     * 
     * @param ad ad that triggered the event */
    void onFetchedAd(GSAd ad);
    
    /** The listener interface for receiving onAdClickthrough events.
     * The class that is interested in processing a onAdClickthrough
     * event implements this interface, and the object created
     * with that class is registered with a component using the
     * component's <code>addListener</code> method. When ad
     * is clicked by user, the event occurs and that object's appropriate
     * method is invoked.
     * 
     * @param ad ad that triggered the event */
    void onAdClickthrough(GSAd ad);
    
    /** The listener interface for receiving onAdDismissal events.
     * The class that is interested in processing an onAdDismissal
     * event implements this interface, and the object created
     * with that class is registered with a component using the
     * component's <code>addListener</code> method. When apps
     * are dismissed by a user taking some action, the event occurs and that object's appropriate
     * method is invoked.
     * 
     * @param ad ad that triggered the event */
    void onAdDismissal(GSAd ad);
    
    /** The listener interface for receiving onAdExpansion events.
     * The class that is interested in processing an onAdExpansion
     * event implements this interface, and the object created
     * with that class is registered with a component using the
     * component's <code>addListener</code> method. When apps
     * expand to capture additional user interaction, the event occurs and that object's appropriate
     * method is invoked.
     * 
     * @param ad ad that triggered the event */
    void onAdExpansion(GSAd ad);

    /** The listener interface for receiving onAdCollapse events.
     * The class that is interested in processing an onAdCollapse
     * event implements this interface, and the object created
     * with that class is registered with a component using the
     * component's <code>addListener</code> method. When apps
     * collapse after capturing additional user interaction, the event occurs and that object's appropriate
     * method is invoked.
     * 
     * @param ad ad that triggered the event */
    void onAdCollapse(GSAd ad);
    
    /**
     * The listener interface for receiving onAdResize events.
     * The class that is interested in processing an onAdResize
     * event implements this interface, and the object created
     * with that class is registered with a component using the
     * component's <code>addListener</code> method. When an ad
     * is resized, the event occurs and that object's appropriate
     * method is invoked.
     * @param ad ad that triggered the event
     * @param leftMargin The top/left corner of the desired ad view, relative to the top/left corner of its parent  
     * @param topMargin The top/left corner of the desired ad view, relative to the top/left corner of its parent  
     * @param width The width of the desired ad view   
     * @param height The height of the desired ad view 
     */
    void onAdResize(GSAd ad, int leftMargin, int topMargin, int width, int height);
}
