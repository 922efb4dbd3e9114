package com.braneria.sdk.core;

import android.webkit.JavascriptInterface;

import com.braneria.sdk.GSFullscreenActivity;
import com.braneria.sdk.GSFullscreenAd;
import com.braneria.sdk.core.camera.CameraPreview;

/**
 * The full-screen ad's "FullscreenController" JavaScript interface: it reaches the
 * GSFullscreenActivity that shows the ad. Calls made while no activity is set do nothing.
 */
public class FullscreenAdController {
	private GSFullscreenActivity activity;

	public void setActivity(GSFullscreenActivity activity) {
		this.activity = activity;
	}

	public void clearControllerState() {
		activity = null;
	}

	/**
	 * The activity's display rotation in degrees.
	 */
	public int getOrientation() {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		return CameraPreview.DEVICE_ORIENTATION_ANGLE.get(rotation);
	}

	/**
	 * Tells the listeners onAdDismissal and finishes the activity, on the UI thread.
	 */
	@JavascriptInterface
	public void close() {
		UiThreadHandler.post(new Runnable() {
			public void run() {
				if (activity == null) {
					return;
				}
				GSFullscreenAd.adToDisplay.fireAdDismissal();
				activity.finish();
			}
		});
	}

	@JavascriptInterface
	public void openCameraPreview(boolean front) {
		if (activity != null) {
			activity.openCameraPreview(front);
		}
	}

	@JavascriptInterface
	public void takeScreenshot() {
		if (activity != null) {
			activity.takeScreenshot();
		}
	}

	/**
	 * Takes an ActivityInfo.SCREEN_ORIENTATION_* value.
	 */
	@JavascriptInterface
	public void setOrientation(final int orientation) {
		UiThreadHandler.post(new Runnable() {
			public void run() {
				if (activity != null) {
					activity.setOrientation(orientation);
				}
			}
		});
	}

	@JavascriptInterface
	public void lockOrientation() {
		if (activity != null) {
			activity.lockOrientation();
		}
	}
}
