package com.braneria.sdk.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.braneria.sdk.utils.HashUtil;

/**
 * Answers questions about the device: its screen, its features and its identity.
 */
public class DeviceInfo {
	private static DeviceInfo instance;
	/** The location last given through {@link #updateLocation}; sent with ad requests. */
	private static Location location;

	private final Context context;

	private DeviceInfo(Context context) {
		this.context = context;
	}

	/**
	 * @return the DeviceInfo of the application that context belongs to
	 */
	public static synchronized DeviceInfo getDeviceInfoController(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.context != appContext) {
			instance = new DeviceInfo(appContext);
		}
		return instance;
	}

	public static void updateLocation(Location newLocation) {
		location = newLocation;
	}

	static Location getLocation() {
		return location;
	}

	/**
	 * @return fresh metrics of the default display
	 */
	public DisplayMetrics getUpdatedDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public int getWidthPixels() {
		return getUpdatedDisplayMetrics().widthPixels;
	}

	public int getHeightPixels() {
		return getUpdatedDisplayMetrics().heightPixels;
	}

	public float getDensity() {
		return getUpdatedDisplayMetrics().density;
	}

	public boolean isCurrentlyFullscreen(Activity activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/**
	 * @return the height above the activity's content: status bar and title bar together
	 */
	public int getTitleAndStatusBarHeight(Activity activity) {
		View content = activity.getWindow().findViewById(android.R.id.content);
		int[] location = new int[2];
		content.getLocationOnScreen(location);
		return location[1];
	}

	/**
	 * @return the activity's current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value
	 */
	public int getScreenOrientation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		boolean upright = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
		boolean naturalPortrait = upright ? metrics.heightPixels > metrics.widthPixels
				: metrics.widthPixels > metrics.heightPixels;
		// Orientations for rotations 0, 90, 180 and 270 degrees.
		int[] orientations = naturalPortrait
				? new int[] { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE }
				: new int[] { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT };
		return orientations[rotation];
	}

	public boolean hasFrontCamera() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	public boolean hasSmsSupport() {
		return hasTelSupport();
	}

	public boolean hasTelSupport() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * Calendar events are created through the calendar's insert intent, which came with Ice Cream Sandwich.
	 */
	public boolean hasCalendarSupport() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * HTML5 video plays in a web view only with hardware acceleration, which came with Honeycomb.
	 */
	public boolean hasHtml5VideoSupport() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public boolean hasStorePictureSupport() {
		return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * @param algorithm "MD5" or "SHA-1"
	 * @return the hashed Android id of the device
	 */
	public String getHashedAndroidId(String algorithm) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return HashUtil.hash(androidId, HashUtil.Algorithm.toEnum(algorithm));
	}
}
