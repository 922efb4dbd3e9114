package com.braneria.sdk.core.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.braneria.sdk.core.Log;
import com.braneria.sdk.utils.FastIntMap;

import java.io.IOException;
import java.util.List;

/**
 * This class is responsible for handling camera preview.
 * It computes the best preview/picture size for the current mobile device, 
 * configure the preview surface view layout in order to avoid distortion when drawing the preview.
 * 
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Constant map between the device orientation constant and the corresponding angle.
     */
    public static final FastIntMap DEVICE_ORIENTATION_ANGLE = new FastIntMap();
    static {
        // Keyed by the Surface.ROTATION_* constants, so the display rotation can be turned into
        // degrees for the camera orientation formula.
        DEVICE_ORIENTATION_ANGLE.put(Surface.ROTATION_0, 0);
        DEVICE_ORIENTATION_ANGLE.put(Surface.ROTATION_90, 90);
        DEVICE_ORIENTATION_ANGLE.put(Surface.ROTATION_180, 180);
        DEVICE_ORIENTATION_ANGLE.put(Surface.ROTATION_270, 270);
    }

    /**
     * The surface holder in charge of bridging UI and camera.
     */
    private SurfaceHolder holder;

    /**
     * The camera instance to display on preview.
     */
    private Camera camera;

    /**
     * The current camera identifier in use.
     * Must always match the camera passed to the constructor to maintain coherence.
     */
    private int cameraId;

    /**
     * List of camera preview resolutions.
     */
    private List<Size> previewSizes;

    /**
     * List of camera picture resolutions.
     */
    private List<Size> pictureSizes;

    /**
     * The current preview resolution.
     */
    private Size currentPreviewSize;

    /**
     * The current picture resolution.
     */
    private Size currentPictureSize;

    /**
     * Flag specifying whether the surface is under configuration or ready for preview.
     * It's true when the surface is being configured, and false otherwise.
     */
    private boolean onConfiguringSurface = false;

    /**
     * The current activity holding the surface view and calling the surface lifecycle methods.
     */
    private Activity activity;

    /**
     * The depth of recursive calls for a single surfaceChanged() method call.
     * It's incremented on each call of {@link #surfaceChanged(SurfaceHolder, int, int, int)},
     * and decremented on each exit.
     * It's used to prevent infinite recursion by forcing the surface changing to happen.
     */
    private int callDepth = 0;

    /**
     * Constructor.
    *
     * @param activity the current activity.
     * @param camera the camera instance.
     * @param cameraId the camera identifier.
     */
    public CameraPreview(Activity activity, Camera camera, int cameraId) {
        super(activity);
        this.activity = activity;
        this.camera = camera;
        this.cameraId = cameraId;
        this.holder = this.getHolder();
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        final Parameters parameters = this.camera.getParameters();
        this.previewSizes = parameters.getSupportedPreviewSizes();
        this.pictureSizes = parameters.getSupportedPictureSizes();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(params);
            }
        } catch (IOException exception) {
            // The camera is released and nulled, so later callbacks do nothing: changeSurface
            // returns early and surfaceDestroyed skips the release.
            camera.release();
            camera = null;
            Log.e("Error setting camera preview: " + exception.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // callDepth is 1 for a call from the surface holder. It is 2 or more for the retry made
        // from changeSurface, and only the outer call may defer configuration to a later layout
        // pass.
        callDepth++;
        changeSurface(w, h);
        callDepth--;
    }

    private void changeSurface(int w, int h) {
        if (camera == null) {
            return;
        }
        // Preview is stopped before sizes and display orientation are changed. It is restarted at
        // the end, or again on retry.
        camera.stopPreview();
        boolean portrait = this.isPortraitMode();
        if (!onConfiguringSurface) {
            // It's the first time we enter in this method, so configure the surface for the first time.
            this.currentPreviewSize = computeBestPreviewSize(portrait, w, h);
            this.currentPictureSize = computeBestPictureSize(this.currentPreviewSize);
            onConfiguringSurface = this.updateCameraLayoutSize(portrait, w, h, this.currentPreviewSize);
            // A changed layout size means another surfaceChanged is expected with the new
            // dimensions, so configuration waits for it. A nested retry never waits and starts
            // preview at once.
            if (onConfiguringSurface && callDepth <= 1) {
                // Wait a new call for configuring the camera.
                return;
            }
        }
        Camera.Parameters parameters = camera.getParameters();
        this.setCameraDisplayOrientation(parameters);
        // Cleared before startPreview so that a retry after failure recomputes sizes from the
        // reduced list.
        onConfiguringSurface = false;
        try {
            camera.startPreview();
        } catch (final Exception e) {
            // Each failure drops the rejected size from the supported list, so retries end once
            // the list is empty.
            previewSizes.remove(currentPreviewSize);
            if (previewSizes.size() > 0) {
                surfaceChanged(null, 0, w, h);
            } else {
                Log.e("Preview gave up...!");
            }
        }
    }

    /**
     * Tells the camera approximately where to focus in order to improve results.
     */
    public void autoFocus() {
        if (camera != null) {
            try {
                // Camera.autoFocus throws RuntimeException when the camera cannot focus, for
                // example once it is released. This is logged and ignored.
                camera.autoFocus(new AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        Log.d("autofocus: " + success);
                    }
                });
            } catch (RuntimeException e) {
                Log.d("Camera released already");
            }
        }
    }

    /**
     * Returns the preview size whose aspect ratio is closest to the surface. Ties keep the earlier
     * entry, and an empty list gives null. Camera sizes are landscape, so portrait swaps w and h:
     * a 1080x1920 portrait surface asks for ratio 1.78 and would pick 1280x720.
     */
    private Size computeBestPreviewSize(boolean portrait, int w, int h) {
        int height;
        int width;
        if (portrait) {
            height = w;
            width = h;
        } else {
            height = h;
            width = w;
        }

        Size bestSize = null;

        final float expectedRatio = (float)width / (float)height;

        float min = Float.MAX_VALUE;
        for (final Size size: previewSizes) {
            float ratio = (float)size.width / (float)size.height;
            final float diff = Math.abs(expectedRatio - ratio);
            if (diff < min) {
                min = diff;
                bestSize = size;
            }
        }
        return bestSize;
    }

    /**
     * Prefers a picture size equal to the preview size, so captured images match what was shown.
     * Otherwise it takes the closest aspect ratio, and the first entry wins ties.
     */
    private Size computeBestPictureSize(Size previewSize) {
        Size bestSize = null;
        for (final Size size: pictureSizes) {
            if (size.equals(previewSize)) {
                return size;
            }
        }
        final float expectedRatio = (float)previewSize.width / (float)previewSize.height;
        float min = Float.MAX_VALUE;
        for (final Size size: pictureSizes) {
            float ratio = (float)size.width / (float)size.height;
            final float diff = Math.abs(expectedRatio - ratio);
            if (diff < min) {
                min = diff;
                bestSize = size;
            }
        }
        return bestSize;
    }

    /**
     * Returns true is the current device orientation is portrait, false otherwise.
     */
    private boolean isPortraitMode() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns true is the current device orientation is landscape, false otherwise.
     */
    private boolean isLandscapeMode() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @SuppressLint("NewApi")
    private void setCameraDisplayOrientation(Camera.Parameters parameters) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Example: a back camera mounted at 90 with the display at 270 gives (90 - 270 + 360) %
        // 360 = 180. The +360 keeps the value non-negative.
        int degrees = DEVICE_ORIENTATION_ANGLE.get(rotation);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera mounted at 270 at rotation 0 gives 270, then 360 - 270 = 90.
            orientation = (info.orientation + degrees) % 360;
            orientation = (360 - orientation) % 360;  // compensate the mirror
        } else {  // back-facing
            orientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(orientation);
        parameters.setPreviewSize(currentPreviewSize.width, currentPreviewSize.height);
        parameters.setPictureSize(currentPictureSize.width, currentPictureSize.height);
        camera.setParameters(parameters);
    }

    /**
     * Scales the preview size uniformly to fit the screen, leaving unused space on one axis.
     * Example: a landscape 1920x1080 screen with a 640x480 preview gives scales 3.0 and 2.25; the
     * minimum, 2.25, gives a 1440x1080 view. Returns true only when that differs from the current
     * view size, which triggers a new layout.
     */
    private boolean updateCameraLayoutSize(boolean portrait, int screenW, int screenH, Size previewSize) {
        float height;
        float width;
        if (portrait) {
            height = previewSize.width;
            width = previewSize.height;
        } else {
            height = previewSize.height;
            width = previewSize.width;
        }
        final float deltaH = screenH / height;
        final float deltaW = screenW / width;
        final float delta = Math.min(deltaW, deltaH);
        final ViewGroup.LayoutParams lp = this.getLayoutParams();
        final int surfaceViewWidth = (int)(width * delta);
        final int surfaceViewHeight = (int)(height * delta);
        boolean updated;
        if (surfaceViewWidth != this.getWidth() || surfaceViewHeight != this.getHeight()) {
            lp.height = surfaceViewHeight;
            lp.width = surfaceViewWidth;
            this.setLayoutParams(lp);
            updated = true;
        } else {
            updated = false;
        }
        return updated;
    }
}
