package com.braneria.sdk.core.camera;

import android.graphics.Bitmap;

/**
 * Turns a picture taken by the camera so that it matches the screen.
 */
public interface CameraOrientationStrategy {

    /**
     * @param picture the decoded camera frame
     * @param frontFacing whether the front camera took it
     * @param orientation the screen orientation, as Configuration.orientation
     */
    Bitmap reorient(Bitmap picture, boolean frontFacing, int orientation);
}
