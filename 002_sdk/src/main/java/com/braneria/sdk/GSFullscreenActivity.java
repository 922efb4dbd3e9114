/*
 * Shows a fetched GSFullscreenAd in a translucent full-screen activity and, when the ad asks for
 * it, puts a live camera preview behind the ad so a photo can be taken. onCreate takes the ad from
 * the static GSFullscreenAd.adToDisplay and gives this activity to the ad and its video
 * controller. openCameraPreview opens a camera through CameraProxy and starts a periodic autofocus
 * timer. takeScreenshot leads to onPictureTaken, which draws the ad view over the camera frame and
 * saves the result to the gallery. onStop and closeActivity release the timer, the views and the
 * static ad slot, so display() can show the next ad.
 */
package com.braneria.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.braneria.sdk.core.DeviceInfo;
import com.braneria.sdk.core.FullscreenAdView;
import com.braneria.sdk.core.Log;
import com.braneria.sdk.core.UiThreadHandler;
import com.braneria.sdk.core.camera.CameraOrientationStrategy;
import com.braneria.sdk.core.camera.CameraPreview;
import com.braneria.sdk.core.camera.CaptivateOrientationStrategy;
import com.braneria.sdk.core.video.FullscreenAdVideoController;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * GSFullscreenActivity presents full-screen ads.
 * 
 */
public final class GSFullscreenActivity extends Activity implements Camera.PictureCallback
{
    /**
     * Local copy of the static GSFullscreenAd.adToDisplay, kept so the ad is still reachable after
     * closeActivity nulls the static field.
     */
    private GSFullscreenAd fullscreenAdToDisplay;
    private FullscreenAdVideoController videoController;
    private FullscreenAdView mainView;
    private FrameLayout mainLayout;

    /**
     * Starts at -1 so the first detectOrientationChange broadcasts, unless the controller itself
     * reports -1.
     */
    private int savedOrientation = -1;
    private CameraPreview cameraPreview;
    private CameraProxy cameraProxy;
    private CameraOrientationStrategy orientationStrategy;
    private Timer autoFocusTimer;
    /**
     * Reflects the camera actually opened, not the one requested; onPictureTaken passes it to the
     * orientation strategy.
     */
    private boolean frontFacing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the window is built translucent,
        // without a title bar, and full screen.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);

        // Only GSFullscreenAd.display() fills this slot before it starts the activity. A launch
        // without it, for example a relaunch after the ad was closed, ends at once.
        if (GSFullscreenAd.adToDisplay == null) {
            // no fullscreen ad to display, finish immediately and stay hidden
            finish();
            return;
        }

        fullscreenAdToDisplay = GSFullscreenAd.adToDisplay;
        videoController = fullscreenAdToDisplay.videoController;
        fullscreenAdToDisplay.setActivity(this);
        videoController.setActivity(this);

        mainView = new FullscreenAdView(this, fullscreenAdToDisplay);
        mainLayout = new FrameLayout(this);


        // Broadcasts the current orientation to the ad's JavaScript before the layout is shown.
        detectOrientationChange();

        // Build.VERSION.SDK is a string, so it is parsed. Hardware acceleration is requested only
        // from API 11 on.
        if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
                                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        mainLayout.addView(mainView);

        videoController.setRootLayout(mainLayout);
        setContentView(mainLayout);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Releases any lock set by lockOrientation, so that the screen follows the sensor again
        // when the activity comes back.
        unlockOrientation();
    }
    
    public void openCameraPreview(boolean front) {

        // Records the requested side first; it is overwritten below once the real camera id is
        // known.
        frontFacing = front;

        cameraProxy = new CameraProxy();

        final Camera cam = cameraProxy.openCamera(frontFacing);
        // If no camera could be opened, no preview, timer or layout change is made and the ad
        // keeps its plain layout.
        if (cam == null) {
            return;
        }

        // openCamera falls back to the back camera when no front camera exists, so this compares
        // the stored camera id with CAMERA_FACING_FRONT.
        frontFacing = cameraProxy.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT;

        cameraPreview = new CameraPreview(this, cam, cameraProxy.getCameraId());

        // Asks the preview to autofocus every 2000 ms, starting after 500 ms. It runs on the
        // Timer's own thread until onBackPressed or closeActivity cancels it.
        autoFocusTimer = new Timer();
        autoFocusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (cameraPreview != null) {
                    cameraPreview.autoFocus();
                }
            }
        }, 500, 2000);
        
        orientationStrategy = new CaptivateOrientationStrategy();
        setUpCameraLayout();
    }
    
    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
    
    /**
     * Pins the screen to its current orientation, as worked out by getScreenOrientation, so the
     * camera layout does not rotate while it is shown.
     */
    public void lockOrientation() {
        setRequestedOrientation(getScreenOrientation());
    }

    /**
     * Sets up the camera preview to show up behind the ad-view
     */
    private void setUpCameraLayout() {

        // The view hierarchy is changed inside a Runnable posted through UiThreadHandler, so
        // openCameraPreview's callers need not be on the UI thread.
        UiThreadHandler.post(new Runnable() {
            public void run() {

                final int width = getResources().getDisplayMetrics().widthPixels;
                final int height = getResources().getDisplayMetrics().heightPixels;

                // applyDimension multiplies the pixel size by the display density. A 720x1280
                // screen at density 2.0 gives 1440x2560 layout params, and CENTER_IN_PARENT lets
                // that preview overflow the screen equally on each side.
                final int dipWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,
                        getResources().getDisplayMetrics());
                final int dipHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                        getResources().getDisplayMetrics());


                // Replace ad layout with camera preview under it and ad view above it.
                mainLayout.removeView(mainView);

                // mainView must be removed from mainLayout first, because a view can have only one
                // parent. The preview is added before mainView, so the ad draws on top of the
                // camera image.
                RelativeLayout cameraLayout = new RelativeLayout(GSFullscreenActivity.this);

                RelativeLayout.LayoutParams cameraLayoutParams = new RelativeLayout.LayoutParams(dipWidth, dipHeight);
                cameraLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                cameraLayout.addView(cameraPreview, cameraLayoutParams);

                RelativeLayout.LayoutParams mainViewLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                
                cameraLayout.addView(mainView, mainViewLayoutParams);

                mainLayout.addView(cameraLayout);

                lockOrientation();

            }});
    }

    /**
     * Takes a picture with the camera. 
     */
    public void takeScreenshot() {
        // The picture comes back asynchronously in onPictureTaken, because this activity is the
        // PictureCallback. Before a camera has been opened, nothing happens.
        if (cameraProxy != null) {
            cameraProxy.takePicture(this);
        }
    }

    /**
     * Opens and holds the single Camera used by the preview and remembers which id was opened.
     */
    private class CameraProxy {

        private static final int FRONT_CAMERA = 0;
        private static final int BACK_CAMERA = 0;

        private int cameraId = 0;

        private Camera camera;

        public void check() {
            int n = Camera.getNumberOfCameras();
            for (int i=0; i<n; ++i) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);

                if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Log.d("Has front camera");
                } else if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    Log.d("Has back camera");
                } else {
                    Log.d("Has no camera?");
                }
            }
        }

        /**
         * From Gingerbread on, the front camera is chosen only if it was asked for and DeviceInfo
         * reports one. Any exception, such as a camera in use, is logged and gives null.
         */
        public Camera openCamera(boolean frontFacing) {
            final DeviceInfo di = DeviceInfo.getDeviceInfoController(getApplicationContext());

            try {
                if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
                    // > 2.3
                    if(frontFacing && di.hasFrontCamera()) {
                        cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    } else {
                        cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                    }
                    camera = Camera.open(cameraId);
                } else {
                    // <= 2.2
                    camera = Camera.open();
                    cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                    if (camera == null) {
                        return null;
                    }
                }
                
                return camera;
                
            } catch (Exception e) {
                Log.e("CameraProxy.openCamera() failed due to " + e.getMessage());
                return null;
            }
        }

        /**
         * Logs when no camera is held but still returns the last stored id, which is 0 before any
         * open.
         */
        public int getCameraId() {
            if (camera == null) {
                Log.e("Camera is null");
            }
            return cameraId;
        }

        public void takePicture(Camera.PictureCallback callback) {

            // Does nothing if no camera was opened.
            if (camera != null) {
                camera.takePicture(null, null, callback);
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // A rotation handled by this activity still has to be passed on to the ad's JavaScript.
        detectOrientationChange();
    }

    // code for orientation check

    private int getScreenOrientation() {
      // Finds the natural orientation by comparing the rotation with the current width and height.
      // A portrait phone turned to ROTATION_90 reports width > height, so it gets LANDSCAPE. A
      // landscape tablet at ROTATION_90 reports height > width, so it falls to the second switch
      // and gets PORTRAIT.
      int rotation = getWindowManager().getDefaultDisplay().getRotation();
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      int width = dm.widthPixels;
      int height = dm.heightPixels;
      int orientation;
      // if the device's natural orientation is portrait:
      if ((rotation == Surface.ROTATION_0
              || rotation == Surface.ROTATION_180) && height > width ||
          (rotation == Surface.ROTATION_90
              || rotation == Surface.ROTATION_270) && width > height) {
        switch(rotation) {
          case Surface.ROTATION_0:
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
          case Surface.ROTATION_90:
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;
          case Surface.ROTATION_180:
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            break;
          case Surface.ROTATION_270:
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            break;
          default:
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
        }      
      }
      // if the device's natural orientation is landscape or if the device
      // is square:
      else {
        switch(rotation) {
          case Surface.ROTATION_0:
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;
          case Surface.ROTATION_90:
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
          case Surface.ROTATION_180:
            orientation =
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            break;
          case Surface.ROTATION_270:
            orientation =
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            break;
          default:
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;
        }
      }
      return orientation;
    }

    private void detectOrientationChange() {

        if (fullscreenAdToDisplay == null) {
            return;
        }

        // The orientation comes from the ad's controller, not from the Activity. An event is sent
        // only when it differs from the last one sent, so repeated configuration changes do not
        // repeat the broadcast.
        int currentOrientation = fullscreenAdToDisplay.getOrientation();

        if (currentOrientation != savedOrientation) {
            fullscreenAdToDisplay.getWebView().execJavascript("EventHandler.broadcastEvent('orientationchange', "
                    + fullscreenAdToDisplay.getOrientation() + ");");
            savedOrientation = currentOrientation;
        }
    }
    
    /**
     * Applies an orientation requested through the ad, then tells the ad's JavaScript if its
     * reported orientation changed.
     */
    public void setOrientation(int orientation) {
        setRequestedOrientation(orientation);
        detectOrientationChange();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If neither clickthrough nor dismissal set the interaction flag, for example when the
        // screen timed out, the ad is closed through its own JavaScript before the activity is
        // torn down.
        if (!fullscreenAdToDisplay.hadInteraction()) {
            // means: user didn't press screen, didn't press back button (maybe it's tablet), etc ...
            fullscreenAdToDisplay.closeThroughRAC();
        }

        closeActivity();
    }

    public void onBackPressed() {

        // Stops autofocus calls before the ad is closed; the camera preview may be going away.
        if (autoFocusTimer != null) {
            autoFocusTimer.cancel();
            autoFocusTimer.purge();
        }

        videoController.closeVideo();
        // The activity is not finished here; closing is left to the ad's RAC.close() handling.
        fullscreenAdToDisplay.closeThroughRAC();
    }

    private void closeActivity() {

        if (autoFocusTimer != null) {
            autoFocusTimer.cancel();
            autoFocusTimer.purge();
        }

        // Releases the links from views and controllers to the ad. Clearing
        // GSFullscreenAd.adToDisplay frees the slot that display() checks, so another ad can be
        // shown afterwards.
        mainView.unlinkAd();
        mainView.setVisibility(View.GONE);

        videoController.clearReferences();
        fullscreenAdToDisplay.clearControllerState();
        fullscreenAdToDisplay.stopAccelerometer();

        GSFullscreenAd.adToDisplay.getWebView().setVisibility(View.GONE);
        GSFullscreenAd.adToDisplay.getWebView().clearView();
        GSFullscreenAd.adToDisplay = null;

        // The local reference still holds the ad after the static slot is cleared. It is nulled
        // last, just before finish.
        fullscreenAdToDisplay.getWebView().setVisibility(View.GONE);
        fullscreenAdToDisplay.getWebView().clearView();
        fullscreenAdToDisplay = null;

        finish();
    }

    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            // The camera preview stops after a picture is taken, so it is restarted. If that
            // fails, onBackPressed closes the ad, but the picture is still composed and saved
            // below.
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }

        // first part: camera frame (has to be reoriented)

        Bitmap decodedPicture = BitmapFactory.decodeByteArray(data, 0, data.length);

        // The decoded camera frame is rotated or mirrored by CaptivateOrientationStrategy, using
        // the current configuration orientation and whether the front camera is in use.
        final int orientation = getResources().getConfiguration().orientation;
        final Bitmap picture = orientationStrategy.reorient(decodedPicture, frontFacing, orientation);

        // second part: snapshot of ALL ads

        View rootView = mainView.getRootView();
        // Captures the whole window, including the ad view, as a bitmap the size of the root view,
        // taken from its drawing cache.
        Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvasTemp = new Canvas(bitmap);
        rootView.draw(canvasTemp);

        rootView.setDrawingCacheEnabled(true);

        Bitmap cache = rootView.getDrawingCache();
        Bitmap adsSnapshot = Bitmap.createBitmap(cache);
        rootView.setDrawingCacheEnabled(false);

        // third part: compose and save

        Bitmap scaledPic = Bitmap.createScaledBitmap(picture, adsSnapshot.getWidth(), adsSnapshot.getHeight(), true);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Bitmap compos = Bitmap.createBitmap(adsSnapshot.getWidth(), adsSnapshot.getHeight(), Bitmap.Config.ARGB_8888);        
        Canvas canvas = new Canvas(compos);
        Matrix m = new Matrix();
        canvas.drawBitmap(scaledPic, m, null);
        canvas.drawBitmap(adsSnapshot, m, null);

        saveImageWithExifInterfaceFix(compos);
    }

    private void saveImage(Bitmap bitmap) {

        // Inserts the bitmap into the MediaStore and gets back a content URI string, or null on
        // failure. The scan broadcast covers the root of external storage.
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "conversant-sdk", "hello");

        if (path != null) {
            // tell the media scanner about the new file so that it is immediately available to the user
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
        }
    }

    private void saveImageWithExifInterfaceFix(Bitmap bitmap) {

        // Saves the composed image the same way as saveImage, then reads back its EXIF
        // orientation. fireImageSaved is reached whenever this first insert returned a path, even
        // if reading EXIF fails.
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "conversant-sdk", "hello");

        if (path != null) {
            // tell the media scanner about the new file so that it is immediately available to the user
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);

            try {
                // insertImage returns a content URI, so the EXIF is read through the resolver.
                InputStream exifIn = getContentResolver().openInputStream(Uri.parse(path));
                ExifInterface exif = new ExifInterface(exifIn);
                exifIn.close();
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,  
                        ExifInterface.ORIENTATION_NORMAL);

                int rotate = 0;  

                // Only the three rotation tags give a non-zero angle. Any other value, NORMAL
                // included, leaves rotate at 0, and nothing further is saved.
                switch (exifOrientation)  
                {    
                    case ExifInterface.ORIENTATION_ROTATE_90:  
                        rotate = 90;  
                        break;  
                    case ExifInterface.ORIENTATION_ROTATE_180:  
                        rotate = 180;  
                        break;  
                    case ExifInterface.ORIENTATION_ROTATE_270:  
                        rotate = 270;  
                        break;  
                }  

                if(rotate != 0) {  

                    // For ORIENTATION_ROTATE_90, a 1080x1920 image becomes 1920x1080. The rotated,
                    // mutable copy is inserted as a second gallery image through saveImage.
                    int w = bitmap.getWidth();  
                    int h = bitmap.getHeight();  

                    Matrix mtx = new Matrix();  
                    mtx.preRotate(rotate);  
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);  
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);  

                    saveImage(bitmap);
                } 
            } catch (IOException e) {
                Log.e(e.getMessage());
            }

            fullscreenAdToDisplay.fireImageSaved();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
