/*
 * Checks under Robolectric that CaptivateOrientationStrategy turns camera frames in portrait and
 * returns them as is in landscape, reading each turn from the matrix the shadow bitmap records for
 * the result.
 */
package com.braneria.sdk.core.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptivateOrientationStrategyTest {

    /** Where the picture's matrix sends the frame's x and y axes. */
    private static float[] axes(Bitmap picture) {
        // mapVectors leaves out translation, so the result reads as where x went, then where y
        // went.
        float[] axes = {1, 0, 0, 1};
        shadowOf(picture).getCreatedFromMatrix().mapVectors(axes);
        return axes;
    }

    @Test
    public void portraitTurnsTheFrameAndLandscapeKeepsIt() {
        CameraOrientationStrategy strategy = new CaptivateOrientationStrategy();
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);

        // back camera: turned 90 degrees
        Bitmap back = strategy.reorient(frame, false, Configuration.ORIENTATION_PORTRAIT);
        assertEquals(30, back.getWidth());
        assertEquals(40, back.getHeight());
        // A 90-degree turn sends x to (0,1) and y to (-1,0), and a 40x30 frame becomes 30x40.
        assertArrayEquals(new float[] {0, 1, -1, 0}, axes(back), 0.001f);
        // front camera: turned 270 degrees and mirrored
        Bitmap front = strategy.reorient(frame, true, Configuration.ORIENTATION_PORTRAIT);
        assertEquals(30, front.getWidth());
        // A 270-degree turn gives x (0,-1) and y (1,0); the mirror then negates the x part of
        // each, so y becomes (-1,0).
        assertArrayEquals(new float[] {0, -1, -1, 0}, axes(front), 0.001f);

        // Landscape hands back the very same instance, unmirrored, even for the front camera.
        assertSame(frame, strategy.reorient(frame, true, Configuration.ORIENTATION_LANDSCAPE));
    }
}
