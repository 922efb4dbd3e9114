/*
 * Reports the device's current connection kind to JavaScript running in a WebView through three
 * boolean methods marked @JavascriptInterface. A single shared instance, created lazily under the
 * class lock, keeps the Context it was first given, and each query asks ConnectivityManager afresh
 * for the active network rather than caching a result.
 */
package com.braneria.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.JavascriptInterface;

public class NetworkStatus {
	private Context context;
	private static NetworkStatus singleton;
	private enum ConnectionStatus { OFFLINE, WIFI, CELLULAR }

	private NetworkStatus() {}
	private NetworkStatus(Context context) {
		this.context = context;
	}

	public static synchronized NetworkStatus getNetworkController(Context context) {
		// Only the first call's context is stored; later calls get the same instance and their
		// argument is ignored.
		if (singleton == null) {singleton = new NetworkStatus(context); }
		return singleton;
	}

	private ConnectionStatus getNetworkStatus() {
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
		    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
		        return ConnectionStatus.CELLULAR;
		    } else {
		        return ConnectionStatus.WIFI;
		    }
		}
		return ConnectionStatus.OFFLINE;
	}

	@JavascriptInterface
	public boolean isConnected() {
		return getNetworkStatus() != ConnectionStatus.OFFLINE;
	}
	
	@JavascriptInterface
	public boolean isCellular() {
		return getNetworkStatus() == ConnectionStatus.CELLULAR;
	}
	
	@JavascriptInterface
	public boolean isWifi() {
		return getNetworkStatus() == ConnectionStatus.WIFI;
	}
}
