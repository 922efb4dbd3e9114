/*
 * Exposes ad-container commands to the JavaScript running in the ad's web view: expand, resize and
 * close, orientation control, saving a picture, calendar events, video playback, and queries for
 * position, size and feature support. Commands that change the view hierarchy are posted to the UI
 * thread through UiThreadHandler, while the size and position getters run on the calling thread.
 * Expand and resize re-parent the web view and store the old parents, child indices, placeholders
 * and layout params in fields, so that close can put everything back. adState records which of
 * these undo paths applies. adDefaultPosition is captured lazily before the first expand or
 * resize, used to restore the ad's size, and cleared on close. Geometry is kept in pixels
 * internally and divided by the screen density before it is returned to script as JSON.
 */
package com.braneria.sdk.core.jsinterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.AdView;
import com.braneria.sdk.core.AdWebView;
import com.braneria.sdk.core.DeviceInfo;
import com.braneria.sdk.core.Log;
import com.braneria.sdk.core.UiThreadHandler;
import com.braneria.sdk.core.mraid.AdDimension;
import com.braneria.sdk.core.mraid.AdPosition;
import com.braneria.sdk.core.mraid.CalendarEventIntent;
import com.braneria.sdk.core.mraid.JsCalendarEvent;
import com.braneria.sdk.core.mraid.JsResizeProperty;
import com.braneria.sdk.utils.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Holds the view state of the single AdModel passed to the constructor, so every command on one
 * instance acts on that model's web view.
 */
@SuppressWarnings("unused")
public class MraidCommandInterface
{
    /**
     * Expand moves the state to EXPANDED, resize to RESIZED, and close moves RESIZED or EXPANDED
     * back to DEFAULT, or DEFAULT to HIDDEN.
     */
    public enum MraidAdState
    {
        DEFAULT, LOADING, HIDDEN, RESIZED, EXPANDED
    }

    /**
     * Feature keys that supports() compares against, case-sensitively, with each key given as
     * written in a script's mraid.supports call.
     */
    public enum Feature
    {

        SMS("sms"), // mraid.supports("sms") 
        TEL("tel"), // mraid.supports("tel") 
        CALENDAR("calendar"), // mraid.supports("calendar") 
        STORE_PICTURE("storePicture"), // mraid.supports("storePicture") 
        INLINE_VIDEO("inlineVideo"); // mraid.supports("inlineVideo") 

        /**
         * Exact string a script passes to supports(); toString returns it so the comparisons in
         * supports() match on it.
         */
        final String name;
        
        Feature(String feature) 
        {
            name = feature;
        }
        
        @Override
        public String toString()
        {
            return name;
        }
    }
    
    /**
     * Read and written by the runnables posted in expand, resize and close, so every transition
     * happens on the UI thread.
     */
    private MraidAdState adState = MraidAdState.DEFAULT;	
    
    /**
     * Child 0 of the content frame and its layout params, saved by doExpand so undoExpand can
     * restore it as it was.
     */
    private View rootView;
    private ViewGroup.LayoutParams rootViewLayoutParams;
    /**
     * AdView that held the web view before doExpand; undoExpand does nothing while it is null, and
     * it is reset to null after restoring.
     */
    private AdView webViewParent;
    /**
     * Empty frame put at placeholderViewIndex in webViewParent at the web view's size, so its
     * siblings keep their layout while the web view is gone.
     */
    private FrameLayout placeHolder;
    private int placeholderViewIndex;
    /**
     * Frame that replaces the content view during resize and holds both the original content view
     * and the ad on top of it.
     */
    private FrameLayout resizePlaceHolder;
    private AdModel adModel;
    
    /**
     * Sized to the ad's old width and height and put in the ad's old slot in webViewContainer
     * while the ad sits in resizePlaceHolder.
     */
    public FrameLayout webViewPlaceHolder;
    /**
     * mainContentView, webViewContainer and webViewIndex are recorded by wrapAdViewWithFrameLayout
     * and read back by undoResize.
     */
    private ViewGroup mainContentView;
    private ViewGroup webViewContainer;
    private int webViewIndex;
     
    /**
     * Pixel position and size from before the first expand or resize; its width and height size
     * the web view when it is put back.
     */
    private AdPosition adDefaultPosition;
    
    /**
     * Matched as bare name suffixes after lower-casing, so "photo.JPEG" matches "jpeg".
     */
    private final String IMAGE_EXTENSIONS[] = { "jpg", "png", "gif", "jpeg" };

    private boolean orientationLocked;

    public MraidCommandInterface(AdModel adModel) {
        this.adModel = adModel;
    }

    
    /* -------------------------------------
    * storePicture
    ---------------------------------------*/
    
    private void copyStream(InputStream input, OutputStream output) {
        // Copies in 512-byte chunks until read returns -1, writing only the count actually read,
        // so a short last chunk is not padded; an IOException is rethrown as an unchecked
        // exception carrying only its message.
        final int BUFFER_SIZE = 512;
        try {
            byte[] bytes = new byte[BUFFER_SIZE];
            while(true) {
                int count = input.read(bytes, 0, BUFFER_SIZE);
                if(count == -1)
                    break;
                output.write(bytes, 0, count);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
    
    private boolean isLocalImageFile(String uri) {
        File f = new File(uri);
        if (!f.exists()) {
            return false;
        }
        String lcname = f.getName().toLowerCase();
        for (String ext : IMAGE_EXTENSIONS) {
            if (lcname.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Work runs on a new thread, since it may open a network stream and decode a bitmap; every
     * failure, including data that does not decode, is reported to script as an error for the
     * "storePicture" action.
     */
    @JavascriptInterface
    public void storePicture(String uri) {
        Runnable download = new Runnable() {
            public void run() {
                try {
                    Bitmap bitmap = null;
                    // Existing local image files are decoded from disk; any other string is
                    // treated as a URL, and a malformed one throws into the catch below.
                    if (isLocalImageFile(uri)) {
                        bitmap = BitmapFactory.decodeFile(uri);
                    }
                    else {
                        URL url = new URL(uri);
                        InputStream inputStream = url.openStream();
                        bitmap = BitmapFactory.decodeStream (inputStream);
                        inputStream.close();
                    }
                    // BitmapFactory returns null rather than throwing for data that is not an
                    // image, so this turns that case into the same error path.
                    if (bitmap == null) {
                        throw new IOException(uri + " is no image");
                    }
                    
                    saveOrCancel(uri, bitmap);
                }
                catch (Exception e) {
                    adModel.fireMraidError(e.getMessage(), "storePicture");
                    Log.e("MRAID-2.0: storePicture(" + uri + ") "
                            + "failed due to exception: " + e.getMessage());
                }
            }
        };
        Thread thread = new Thread(download);
        thread.start();
    }
    
    /**
     * Shows a yes or no dialog on the UI thread; without an activity context nothing is shown, no
     * event fires and the bitmap is left as it is.
     */
    private void saveOrCancel (final String uri, final Bitmap bitmap) {
        UiThreadHandler.post(new Runnable() {
            public void run() {
                final Context context = adModel.getActivityContext();
                if (context != null) {
                    TextView msg = new TextView (context);
                    SpannableString s = new SpannableString ("Do you want to save the following " +
                            "image "+ uri + " to your gallery?");
                    // Linkify turns the URL in the message into a link span, and the
                    // LinkMovementMethod below is what makes taps on that span open it.
                    Linkify.addLinks(s, Linkify.WEB_URLS);
                    msg.setText(s);
                    msg.setMovementMethod (LinkMovementMethod.getInstance());
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setView(msg);
                    
                    builder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which){
                                // insertImage returns the new entry's URI string, or null when the
                                // insert fails; only a non-null result triggers the media scan and
                                // the image-saved event.
                                String result = MediaStore.Images.Media.insertImage(adModel
                                                .getApplicationContext().getContentResolver(),
                                                bitmap,"noname","noname");

                                if(result != null) {
                                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                                    Uri.parse("file://"   
                                                                              + Environment.getExternalStorageDirectory())));
                                    adModel.fireImageSaved();
                                }
                                // The bitmap is recycled whichever way the insert went, so it must
                                // not be used after the dialog closes.
                                bitmap.recycle();
                            }
                    });              
                    builder.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which){
                                    // Declining frees the bitmap and reports the cancellation to
                                    // script as a storePicture error.
                                    bitmap.recycle();
                                    adModel.fireMraidError(
                                        "User cancelled store picture",
                                        "storePicture");
                                }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });
    }

    /* -------------------------------------
     * Resize & Expand
     ---------------------------------------*/
    
    private void wrapAdViewWithFrameLayout() {
        // Move the content view and the ad view into a FrameLayout so the ad can be laid out freely on top.
        AdWebView adView = adModel.getWebView();
        // android.R.id.content is the activity's content frame; its child 0 is the app's own
        // layout, which is moved below.
        ViewGroup parentViewGroup = (ViewGroup) adView.getRootView().findViewById(android.R.id.content);
        mainContentView = (ViewGroup) parentViewGroup.getChildAt(0);
        webViewContainer = (ViewGroup) adView.getParent();
        
        for (int i = 0, len = webViewContainer.getChildCount(); i < len; i++) {
            if (webViewContainer.getChildAt(i) == adView) {
                webViewIndex = i;
                break;
            }
        }

        // Figure out the webView's current absolute position.
        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());
        
        // The absolute position is read before any view is removed, because getLeftMargin and
        // getTopMargin walk the attached parent chain.
        Activity activity = (Activity)adModel.getActivityContext();
        int adViewLeft = getLeftMargin(adView);
        int adViewTop = getTopMargin(adView);
        // Outside fullscreen the content frame starts below the title and status bars, so their
        // height is subtracted to get a position relative to that frame.
        if (!deviceInfo.isCurrentlyFullscreen(activity)) {
            adViewTop -= deviceInfo.getTitleAndStatusBarHeight(activity);
        }
        
        // Now, remove the content view and the webview from their current containers.
        parentViewGroup.removeView(mainContentView);
        webViewContainer.removeView(adView);
    
        webViewPlaceHolder = new FrameLayout(adView.getContext());
        webViewContainer.addView(webViewPlaceHolder, webViewIndex, new FrameLayout.LayoutParams(
                adView.getWidth(), adView.getHeight()));
    
        resizePlaceHolder = new FrameLayout(adView.getContext());
        
        // Added before the ad, so FrameLayout draws the app content underneath and the ad on top.
        resizePlaceHolder.addView(mainContentView);
    
        // Set the webView's current location to its old location.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(adView.getWidth(), adView.getHeight());
        // Margins put the ad back at its old absolute spot inside the full-screen frame, so
        // doResize can offset it from there.
        layout.leftMargin = adViewLeft;
        layout.topMargin = adViewTop;
    
        resizePlaceHolder.addView(adView, layout);
        adView.startAnimation(createFadeInAnimation());
        
        parentViewGroup.addView(resizePlaceHolder);
        parentViewGroup.requestLayout();
        parentViewGroup.invalidate();
    }

    /**
     * Adds getLeft of the view and of each ancestor until the parent is the root view; for example
     * left 10 inside a parent at left 20 whose parent is the root gives 30. getTopMargin does the
     * same with getTop.
     */
    private int getLeftMargin(View view) {
        if (view.getParent() == view.getRootView()) {
            return view.getLeft();
        } else {
            return view.getLeft() + getLeftMargin((View)view.getParent());
        }
    }
    
    private int getTopMargin(View view) {
        if (view.getParent() == view.getRootView()) {
            return view.getTop();
        } else {
            return view.getTop() + getTopMargin((View)view.getParent());
        }
    }
    
    /**
     * Pixels to density-independent pixels, floored: 300 px at 480 dpi gives 300 * 160 / 480 =
     * 100.
     */
    public int toDip(int value) {
        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoController(
                adModel.getApplicationContext());
        DisplayMetrics metrics = deviceInfo.getUpdatedDisplayMetrics();
        return (int) Math.floor((float) value * DisplayMetrics.DENSITY_DEFAULT / metrics.densityDpi); 
    }
    
    public int toPixel(int value) {
        return 0;
    }
    
    /**
     * Expanding without dimensions fills the available space, through the -1 sizes chosen in
     * expand(String).
     */
    @JavascriptInterface
    public void expand() {
        expand(null);        
    }

    /**
     * Captures the default position first; an already expanded ad is left alone, and a resized one
     * is restored to its original hierarchy before expanding, because doExpand expects the web
     * view in its original parent.
     */
    @JavascriptInterface
    public void expand(final String dimensionJson) {
        UiThreadHandler.post(new Runnable() { 
            public void run() {
                try {
                    lazyInitAdPosition();
                    if (adState == MraidAdState.EXPANDED) {
                        return;
                    }		                    
                    if (adState == MraidAdState.RESIZED) {
                        undoResize();
                    }
                    // Do Expand
                    AdDimension newSize = null;
                    if (dimensionJson != null) {
                        AdDimension.Parser dimParser = new AdDimension.Parser();
                        newSize = dimParser.parse(new JSONObject(dimensionJson));
                        doExpand(newSize);
                    }
                    else {
                        // Non-positive sizes become FILL_PARENT in getCorrectExpandDimension, so
                        // -1 by -1 fills the content frame.
                        doExpand(new AdDimension(-1,-1));
                    }
                    
                    // Reached only when no exception was thrown; a failure leaves the earlier
                    // state and is reported as an "expand" error.
                    adState = MraidAdState.EXPANDED;
                    adModel.setExpanded(true);
                }
                catch (Exception e) {
                    adModel.fireMraidError(e.getMessage(), "expand");
                    Log.e("MRAID-2.0: expanded ad failed " + e.getMessage());
                }
            }
        });        		
    }
    
    @JavascriptInterface
    public void close() {
        // From HIDDEN or LOADING no view changes, but the default position is still cleared and
        // any requested orientation is still released.
        UiThreadHandler.post(new Runnable() {
            public void run() {
                if (adState == MraidAdState.RESIZED) {
                    Log.e("Are we undo resize here?");
                    undoResize();
                    adState = MraidAdState.DEFAULT;
                }
                else if (adState == MraidAdState.EXPANDED) {
                    undoExpand();
                    adState = MraidAdState.DEFAULT;
                }
                else if (adState == MraidAdState.DEFAULT) {
                    adState = MraidAdState.HIDDEN;
                }
                // Cleared so the next expand or resize measures a fresh default position.
                adDefaultPosition = null;
                
                // Release any orientation requested by the ad.
                requestOrientation("none");
            }
        });
    }
    
    /**
     * Runs on the calling thread and pins the activity to the orientation DeviceInfo currently
     * reports; nothing happens without an activity.
     */
    @JavascriptInterface
    public void lockOrientation() {
        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());
        Activity activity = (Activity)adModel.getActivityContext();
        if (activity != null) {
            int orientation = deviceInfo.getScreenOrientation(activity);
            activity.setRequestedOrientation(orientation);
        }
    }
    
    @JavascriptInterface
    public void requestOrientation(String orientation) {
        // Any value other than these three exact strings is ignored.
        if (!orientation.equals("portrait") && !orientation.equals("landscape") && !orientation.equals("none")) {
            return;
        }
        
        Activity activity = (Activity)adModel.getActivityContext();
        if (activity != null) {
            if (orientation.equals("portrait")) {
                // The sensor variants allow both directions of the chosen orientation, and "none"
                // hands the choice back with UNSPECIFIED.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (orientation.equals("landscape")) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);            
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }
    
    /**
     * Same as close, including the state change and the release of orientation.
     */
    @JavascriptInterface
    public void collapse() {
        close();
    }
    
    
    /**
     * Requires a JSON string of resize properties; while expanded the call is ignored. The
     * position is measured before wrapping because wrapping changes the hierarchy, and only a
     * DEFAULT ad is wrapped, since a resized ad already sits in resizePlaceHolder.
     */
    @JavascriptInterface
    public void resize(final String properties) {        
        UiThreadHandler.post(new Runnable() { 
            public void run() {
                try {
                    lazyInitAdPosition();
                    if (adState == MraidAdState.EXPANDED) {
                        return;
                    }

                    JsResizeProperty.Parser resizePropertyParser = new JsResizeProperty.Parser();
                    JsResizeProperty resizeProperty = resizePropertyParser.parse(new JSONObject(properties));
                  
                    // Offsets apply to the ad's position at the time of this call, which after an
                    // earlier resize already includes that resize's offset.
                    AdPosition currentPosition = getCurrentAdPosition();
                    if (adState == MraidAdState.DEFAULT) {
                        wrapAdViewWithFrameLayout();
                    }
                    adState = MraidAdState.RESIZED;
                    doResize(currentPosition, resizeProperty);
                }
                catch (Exception e) {
                    adModel.fireMraidError(e.getMessage(), "resize");
                    Log.e("MRAID-2.0: resize failed + " + e.getMessage());
                }
            }
        });
    }

    /**
     * Converts the properties to pixels with floor; for example offsetX 10 and width 320 at
     * density 2.0 give dx 20 and width 640, so leftMargin is the current x plus 20. The ad is
     * removed and re-added so the new layout params take effect, and the listener receives the
     * pixel position.
     */
    private void doResize(AdPosition currentPosition, JsResizeProperty resizeProperty) {
        if (!ThreadUtil.isUiThread()) {
            return;
        }

        AdWebView adView = adModel.getWebView();
        // After resize has wrapped the ad, its parent is resizePlaceHolder, which is a
        // FrameLayout.
        FrameLayout frameLayout = (FrameLayout) adView.getParent();
        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());
        float density = deviceInfo.getDensity();
        int dx = (int)Math.floor(resizeProperty.getOffsetX() * density);
        int dy = (int)Math.floor(resizeProperty.getOffsetY() * density);
        int resizeWidth = (int)Math.floor(resizeProperty.getWidth() * density);
        int resizeHeight = (int)Math.floor(resizeProperty.getHeight() * density);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(resizeWidth, resizeHeight);
        layout.leftMargin = currentPosition.getX() + dx;
        layout.topMargin = currentPosition.getY() + dy;

        AdPosition newPosition = new AdPosition(layout.leftMargin, layout.topMargin, 
                                                resizeWidth, resizeHeight);
        adModel.fireAdResize(newPosition);

        frameLayout.removeView(adView);
        frameLayout.addView(adView, layout);
        adView.setAnimation(createFadeInAnimation());

        frameLayout.requestLayout();
        frameLayout.invalidate();
    }      
    
    /**
     * Moves the web view from its AdView parent to index 0 of the content frame in place of the
     * app's layout, at the size from getCorrectExpandDimension, leaving a placeholder in the old
     * slot. The parent must be an AdView; with no parent the saved fields are reset and nothing
     * moves.
     */
    private void doExpand(AdDimension adPortion) {
        if (!ThreadUtil.isUiThread()) {
            return;
        }
        
        AdWebView webView = adModel.getWebView();
        ViewGroup parentViewGroup = (ViewGroup) webView.getRootView().findViewById(
                android.R.id.content);

        rootView = parentViewGroup.getChildAt(0);
        rootViewLayoutParams = rootView.getLayoutParams();
        webViewParent = (AdView) webView.getParent();
        if (webViewParent == null) {
            rootView = null;
            webViewParent = null;
            return;
        }
        placeHolder = new FrameLayout(webView.getContext());
        int index = 0;
        for (int i = 0, len = webViewParent.getChildCount(); i < len; i++) {
            if (webViewParent.getChildAt(i) == webView) {
                index = i;
                break;
            }
        }
        placeholderViewIndex = index;

        webViewParent.addView(placeHolder, placeholderViewIndex,
            new ViewGroup.LayoutParams(webView.getWidth(), webView.getHeight()));

        AdDimension correctAddDimension = getCorrectExpandDimension(adPortion);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
            correctAddDimension.getWidth(), correctAddDimension.getHeight());

        // Built from rootView's width and height while it is still laid out, before it is removed
        // below.
        AnimationSet animSet = createTranslateScaleAnimation(rootView);

        // Index 0 is rootView, read above, so the app's layout is removed from the content frame
        // before the web view takes its place.
        parentViewGroup.removeViewAt(0);
        webViewParent.removeView(webView);

        parentViewGroup.addView(webView, 0, layout);
        webView.startAnimation(animSet);

        adModel.fireAdExpansion();
    }
    
    /**
     * Converts the requested size to pixels with ceil and uses FILL_PARENT for a dimension that is
     * non-positive or larger than the max size; for example width 400 at density 2.0 gives 800,
     * which becomes FILL_PARENT when the max width is 720.
     */
    private AdDimension getCorrectExpandDimension(AdDimension adPortion) {

        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());

        float density = deviceInfo.getDensity();
        int width = (int) Math.ceil(adPortion.getWidth() * density);
        int height = (int) Math.ceil(adPortion.getHeight() * density);

        AdDimension maxSize = getMaxSizeHelper();
        if (adPortion.getWidth() <= 0 || width > maxSize.getWidth()) {
            width = FrameLayout.LayoutParams.FILL_PARENT;
        }
        if (adPortion.getHeight() <= 0 || height > maxSize.getHeight()) {
            height = FrameLayout.LayoutParams.FILL_PARENT;
        }
        return new AdDimension(width, height);
    }
    
    /**
     * Slides from half the given view's width and height to no offset while scaling from 0 to 1,
     * both over 500 ms; AnimationSet(false) lets each child keep its own interpolator.
     */
    private AnimationSet createTranslateScaleAnimation(View view) {
        Animation slideAnimation = new TranslateAnimation(Animation.ABSOLUTE, view.getWidth() / 2, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, view.getHeight() / 2, Animation.ABSOLUTE, 0);
        slideAnimation.setDuration(500);

        Animation scaleAnimation = new ScaleAnimation(0, 1, 0, 1);
        scaleAnimation.setDuration(500);
        scaleAnimation.setFillBefore(false);

        AnimationSet animSet = new AnimationSet(false);
        animSet.addAnimation(slideAnimation);
        animSet.addAnimation(scaleAnimation);
        return animSet;
    }

    /**
     * Fades from fully transparent to opaque over 3000 ms with a decelerating curve.
     */
    private AnimationSet createFadeInAnimation() {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(3000);
        AnimationSet ret = new AnimationSet(false);
        ret.addAnimation(animation);
        return ret;
    }
    
    /**
     * Reverses wrapAdViewWithFrameLayout: the wrapper leaves the content frame, both children are
     * detached, the ad replaces webViewPlaceHolder at webViewIndex at the default size, and the
     * content view goes back filling its parent. It needs the wrapper fields and adDefaultPosition
     * set, and does nothing off the main thread.
     */
    private void undoResize() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            return;
        }

        AdWebView adView = adModel.getWebView();
        ViewGroup parentViewGroup = (ViewGroup) adView.getRootView().findViewById(
                android.R.id.content);

        parentViewGroup.removeView(resizePlaceHolder);
        resizePlaceHolder.removeView(adView);
        resizePlaceHolder.removeView(mainContentView);

        webViewContainer.removeView(webViewPlaceHolder);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                adDefaultPosition.getWidth(), adDefaultPosition.getHeight());
        webViewContainer.addView(adView, webViewIndex, layoutParams);

        parentViewGroup.addView(mainContentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        parentViewGroup.requestLayout();
        parentViewGroup.invalidate();

        // Cleared so a later resize from DEFAULT builds a new wrapper.
        resizePlaceHolder = null;
        webViewPlaceHolder = null;

        adModel.fireAdCollapse();
    }
    
    /**
     * Reverses doExpand: child 0 of the content frame, which is the web view, is removed, the
     * placeholder is swapped back for the web view at its saved index and default size, and
     * rootView returns with its saved params. Clearing webViewParent makes a second call return at
     * the guard.
     */
    private void undoExpand() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread() || webViewParent == null) {
            return;
        }

        AdWebView webView = adModel.getWebView();
        ViewGroup parentViewGroup = (ViewGroup) webView.getRootView().findViewById(
                android.R.id.content);

        parentViewGroup.removeViewAt(0);
        webViewParent.removeView(placeHolder);
        webViewParent.addView(webView, placeholderViewIndex, new ViewGroup.LayoutParams(
            adDefaultPosition.getWidth(), adDefaultPosition.getHeight()));
        parentViewGroup.addView(rootView, rootViewLayoutParams);

        rootView = null;
        webViewParent = null;

        adModel.setExpanded(false);
        adModel.fireAdCollapse();
    }
            
	@JavascriptInterface
	public void toast(final String msg) {
		// Posted because a Toast has to be created and shown on a thread with a Looper.
		UiThreadHandler.post(new Runnable() { 
			public void run() {
				Toast.makeText(adModel.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@JavascriptInterface
	public void playVideo(final String uri) {
		UiThreadHandler.post(new Runnable() {
			public void run() {
		        try {
		            Intent intent = new Intent(Intent.ACTION_VIEW);
		            Uri uriParse = Uri.parse(uri);
		            intent.setDataAndType(uriParse, "video/*");
		            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            adModel.getApplicationContext().startActivity(intent);
		        } catch (Exception e) {
		        	adModel.fireMraidError(e.getMessage(), "playVideo");
		        }	
			}
		});
	}

    /**
     * Parses the event JSON, builds an intent with CalendarEventIntent.Creator and starts it from
     * the application context; errors in either the parsing or the start are reported as
     * "createCalendarEvent" errors.
     */
    @JavascriptInterface
    public void createCalendarEvent(final String eventJson) {
        UiThreadHandler.post(new Runnable() { 
            public void run() {
                try {
                    JsCalendarEvent.CalendarEventParser calendarParser = new JsCalendarEvent.CalendarEventParser();
                    JsCalendarEvent event = calendarParser.parse(new JSONObject(eventJson));
                    Intent intent = new CalendarEventIntent.Creator().create(event);
                    adModel.getApplicationContext().startActivity(intent);
                }
                catch (Exception e) {
                    adModel.fireMraidError(e.getMessage(), "createCalendarEvent");
                    Log.e("MRAID-2.0: parse calendar exception " + e.getMessage());                            
                }                        
            }
        });
    }
    
    /**
     * Pixels to density-independent units, rounded up: x 301 at density 2.0 gives ceil(150.5) =
     * 151.
     */
    private AdPosition getScaledPosition(AdPosition position) {
        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());
        float density = deviceInfo.getDensity();
        int x = (int) Math.ceil(position.getX() / density);
        int y = (int) Math.ceil(position.getY() / density);
        int width = (int) Math.ceil(position.getWidth() / density);
        int height = (int) Math.ceil(position.getHeight() / density);

        return new AdPosition(x, y, width, height);
    }
    
    /**
     * Same ceiling division as getScaledPosition, applied to width and height only.
     */
    private AdDimension getScaledDimension(AdDimension dimension) {
        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());
        float density = deviceInfo.getDensity();
        int width = (int) Math.ceil(dimension.getWidth() / density);
        int height = (int) Math.ceil(dimension.getHeight() / density);
        return new AdDimension(width, height);
    }
    
    /**
     * Uses the same formula as lazyInitAdPosition but is not cached; if the position can't be
     * measured, it falls back to the origin with the web view's current size.
     */
    private AdPosition getCurrentAdPosition() {
        AdWebView webView = adModel.getWebView();
        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoController(webView.getContext());
        
        int x,y,width,height;
        try {
            Activity activity = (Activity)adModel.getActivityContext();
            x = getLeftMargin(webView);
            y = deviceInfo.isCurrentlyFullscreen(activity) ?
                    getTopMargin(webView) :
                    getTopMargin(webView) - deviceInfo.getTitleAndStatusBarHeight(activity);
            width = webView.getWidth();
            height = webView.getHeight();
            return new AdPosition(x, y, width, height);
        } catch (Exception e) {
            // Fall back to the origin when the position can't be determined.
            return new AdPosition(0,0, webView.getWidth(), webView.getHeight());
        }
    }
    
    /**
     * Measures only while adDefaultPosition is null, so after the first time it does nothing until
     * close clears it again.
     */
    private void lazyInitAdPosition() {
        AdWebView webView = adModel.getWebView();
        if (adDefaultPosition == null) {
            try {
                DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoController(
                        adModel.getApplicationContext());
                Activity activity = (Activity)adModel.getActivityContext();
                int x = getLeftMargin(webView);
                int y = deviceInfo.isCurrentlyFullscreen(activity) ?
                        getTopMargin(webView) :
                        getTopMargin(webView) - deviceInfo.getTitleAndStatusBarHeight(activity);
                int width = webView.getWidth();
                int height = webView.getHeight();
                adDefaultPosition = new AdPosition(x, y, width, height);
            } catch (Exception e) {
                // Fall back to the origin when the position can't be determined.
                adDefaultPosition = new AdPosition(0,0, webView.getWidth(), webView.getHeight());
            }
        }
    }
    
    /**
     * Synchronized because JavaScript bridge calls may arrive on different threads; returns the
     * current position in density-independent units as JSON built from AdPosition.toMap.
     */
    @JavascriptInterface
    public synchronized String getCurrentPosition() {
        AdPosition currentPosition = getCurrentAdPosition();
        return new JSONObject(getScaledPosition(currentPosition).toMap()).toString();
    }
        
    /**
     * The first call after construction or close also fixes the default position used later to
     * restore the ad.
     */
    @JavascriptInterface
    public synchronized String getDefaultPosition() {        
        lazyInitAdPosition();
        return new JSONObject(getScaledPosition(adDefaultPosition).toMap()).toString();
    }
    
    
    /**
     * Full screen pixels in fullscreen mode; otherwise the title and status bar height is taken
     * off the height. Any exception, such as a context that is not an Activity, falls back to the
     * full screen size.
     */
    private AdDimension getMaxSizeHelper() {
    	DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());    	
    	try {
    	    Activity activity = (Activity)adModel.getActivityContext();
    	    int width, height;
    	    if (deviceInfo.isCurrentlyFullscreen(activity)) {
                width = deviceInfo.getWidthPixels();
                height = deviceInfo.getHeightPixels();    	        
    	    } else {
    	        width = deviceInfo.getWidthPixels();
                height = deviceInfo.getHeightPixels() - deviceInfo.getTitleAndStatusBarHeight(activity);
    	    }
    	    Log.e("getMaxSizeHelper: w="+width+", h="+height);
    	    return new AdDimension(width, height);
        } catch (Exception e) {
            // Fall back to the full screen size when the content view can't be used.
            return new AdDimension(deviceInfo.getWidthPixels(), deviceInfo.getHeightPixels());
        }
    }    
    
    /**
     * The max size from getMaxSizeHelper, converted to density-independent units and returned as
     * JSON.
     */
    @JavascriptInterface
    public String getMaxSize() {
        return new JSONObject(getScaledDimension(getMaxSizeHelper()).toMap()).toString();
    }
	
	/**
	 * Full screen size in pixels, with no bars subtracted.
	 */
	private AdDimension getScreenSizeHelper() {
	    DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());
	    int width = deviceInfo.getWidthPixels();	    
        int height = deviceInfo.getHeightPixels();
	    return new AdDimension(width, height);
	}
	
	@JavascriptInterface
	public String getScreenSize() {
		return new JSONObject(getScaledDimension(getScreenSizeHelper()).toMap()).toString();
	}
	
	@JavascriptInterface
	public String getVersion() {
	    // Fixed version string reported to script.
	    return "2.0";
	}
	
	@JavascriptInterface
	public boolean supports(String feature) {
	    DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoController(adModel.getApplicationContext());
	    if (feature.equals(Feature.SMS.toString())) {
	        return deviceInfo.hasSmsSupport();
	    } else if (feature.equals(Feature.TEL.toString())) {
	        return deviceInfo.hasTelSupport();
	    } else if (feature.equals(Feature.CALENDAR.toString())) {
	        return deviceInfo.hasCalendarSupport();
	    } else if (feature.equals(Feature.INLINE_VIDEO.toString())) {
	        return deviceInfo.hasHtml5VideoSupport();
	    } else if (feature.equals(Feature.STORE_PICTURE.toString())) {
	        return deviceInfo.hasStorePictureSupport(); 
	    } else {
	        return false;
	    }
	}
}
