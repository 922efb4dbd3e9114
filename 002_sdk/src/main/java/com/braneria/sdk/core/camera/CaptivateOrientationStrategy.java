package com.braneria.sdk.core.camera;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * The camera frame comes in landscape. In portrait the back camera's frame turns 90 degrees, and
 * the front camera's turns 270 degrees and is mirrored; in landscape it stays as it is.
 */
public class CaptivateOrientationStrategy implements CameraOrientationStrategy {

    @Override
    public Bitmap reorient(Bitmap picture, boolean frontFacing, int orientation) {
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            return picture;
        }

        Matrix m = new Matrix();
        if (frontFacing) {
            m.postRotate(270);
            m.postScale(-1, 1);
        } else {
            m.postRotate(90);
        }
        return Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), m, true);
    }
}
