package com.braneria.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.view.View;

import com.braneria.sdk.GSAd;
import com.braneria.sdk.GSAdErrorCode;
import com.braneria.sdk.GSAdListener;
import com.braneria.sdk.GSSdkInfo;
import com.braneria.sdk.core.jsinterface.AccelerometerController;
import com.braneria.sdk.core.jsinterface.AdRequestInterface;
import com.braneria.sdk.core.jsinterface.MraidCommandInterface;
import com.braneria.sdk.core.mraid.AdPosition;
import com.braneria.sdk.utils.NetworkStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * An ad: the parameters it is requested with, the web view it is shown in, the JavaScript interfaces the
 * ad's script calls, and the listeners that hear what happens to it.
 */
public abstract class AdModel implements GSAd {
	/** The production ad server. */
	private static final String AD_SERVER_URL = "https://ads.braneria.com/ad";
	/** System property that, when set, replaces the whole ad server URL. */
	private static final String AD_SERVER_PROPERTY = "braneria.adserver";
	private static final int TIMEOUT_MILLIS = 10000;
	/** Throttling time when a 429 answer carries no Retry-After header. */
	private static final int DEFAULT_RETRY_AFTER_SECONDS = 60;

	private final Context appContext;
	private final AdWebView webView;
	private final ParameterTable parameters = new ParameterTable();
	private final List<GSAdListener> listeners = new CopyOnWriteArrayList<GSAdListener>();
	private final AccelerometerController accelerometerController;
	private final int id = View.generateViewId();
	private volatile boolean adReady;
	private boolean expanded;
	private BannerView bannerView;

	/** Set while the banner animates in the new ad; the web view is then shown by the animation. */
	boolean visibilityHandled;

	public AdModel(Context context) {
		appContext = context.getApplicationContext();
		Preferences.setContext(appContext);

		webView = new AdWebView(context, this);
		webView.setVisibility(View.INVISIBLE);
		accelerometerController = new AccelerometerController(appContext, webView);
		webView.addJavascriptInterface(Log.getProxy(), "Log");
		webView.addJavascriptInterface(NetworkStatus.getNetworkController(appContext), "NetworkStatus");
		webView.addJavascriptInterface(new AdRequestInterface(this), "AdRequest");
		webView.addJavascriptInterface(new MraidCommandInterface(this), "MraidCommand");
		webView.addJavascriptInterface(accelerometerController, "AccelerometerController");
	}

	public AdWebView getWebView() {
		return webView;
	}

	public int getId() {
		return id;
	}

	public Context getApplicationContext() {
		return appContext;
	}

	/**
	 * @return the Activity that shows the ad, or null when it is not shown in one
	 */
	public Context getActivityContext() {
		Context context = webView.getParent() instanceof View ? ((View) webView.getParent()).getContext()
				: webView.getContext();
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? context : null;
	}

	/**
	 * Sets a request parameter; a null value removes it.
	 */
	public void setParameter(String key, String value) {
		if (value == null) {
			parameters.remove(key);
		} else {
			parameters.put(key, value);
		}
	}

	public void setBannerView(BannerView bannerView) {
		this.bannerView = bannerView;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	public boolean isAdReady() {
		return adReady;
	}

	void setAdReady(boolean adReady) {
		this.adReady = adReady;
	}

	/**
	 * @return true when the ad's web view is on screen
	 */
	public boolean isDisplayed() {
		return webView.isShown();
	}

	public void showAdWebView() {
		webView.setVisibility(View.VISIBLE);
	}

	public void stopAccelerometer() {
		accelerometerController.stop();
	}

	@Override
	public void addListener(GSAdListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(GSAdListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @return the URL ads are requested from: the system property {@value #AD_SERVER_PROPERTY} when set
	 */
	private static String getAdServerUrl() {
		return System.getProperty(AD_SERVER_PROPERTY, AD_SERVER_URL);
	}

	/**
	 * Requests an ad from the ad server off the UI thread; the result reaches the listeners on the UI thread.
	 */
	public void requestAd() {
		if (!NetworkStatus.getNetworkController(appContext).isConnected()) {
			fireFailedToReceiveAd(GSAdErrorCode.NO_NETWORK);
			return;
		}
		if (parameters.get("guid") == null) {
			fireFailedToReceiveAd(GSAdErrorCode.INVALID_APPLICATION_IDENTIFIER);
			return;
		}

		StringBuilder query = new StringBuilder(parameters.join());
		query.append("&version=").append(GSSdkInfo.getVersion());
		query.append("&device=").append(GSSdkInfo.getHashedDeviceId(appContext));
		Location location = DeviceInfo.getLocation();
		if (location != null) {
			query.append("&lat=").append(location.getLatitude()).append("&lon=").append(location.getLongitude());
		}
		final String url = getAdServerUrl() + "?" + query;

		new Thread(new Runnable() {
			public void run() {
				fetch(url);
			}
		}).start();
	}

	private void fetch(String url) {
		Log.d("Requesting ad: %s", url);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				final int status = connection.getResponseCode();
				final String retryAfter = connection.getHeaderField("Retry-After");
				final String body = status == HttpURLConnection.HTTP_OK ? read(connection.getInputStream()) : "";
				UiThreadHandler.post(new Runnable() {
					public void run() {
						onResponse(status, body, retryAfter);
					}
				});
			} finally {
				connection.disconnect();
			}
		} catch (SocketTimeoutException e) {
			fireFailedToReceiveAd(GSAdErrorCode.TIMEOUT);
		} catch (Exception e) {
			Log.e("Ad request failed", e);
			fireFailedToReceiveAd(GSAdErrorCode.UNEXPECTED_ERROR);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) != -1;) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private void onResponse(int status, String body, String retryAfter) {
		if (status == HttpURLConnection.HTTP_OK && body.length() > 0) {
			webView.loadDataWithBaseURL(getAdServerUrl(), body, "text/html", "UTF-8", null);
			adReady = true;
			if (!visibilityHandled) {
				showAdWebView();
			}
			fireFetchedAd();
		} else if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_NO_CONTENT) {
			fireFailedToReceiveAd(GSAdErrorCode.NO_AD);
		} else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
			fireFailedToReceiveAd(GSAdErrorCode.INVALID_APPLICATION_IDENTIFIER);
		} else if (status == 429) {
			int seconds = DEFAULT_RETRY_AFTER_SECONDS;
			try {
				seconds = Integer.parseInt(retryAfter.trim());
			} catch (Exception ignore) {
				// keep the default
			}
			onStartThrottlingFetches();
			UiThreadHandler.postDelayed(new Runnable() {
				public void run() {
					onStopThrottlingFetches();
				}
			}, seconds * 1000L);
			fireFailedToReceiveAd(GSAdErrorCode.FETCH_LIMIT_EXCEEDED);
		} else {
			fireFailedToReceiveAd(GSAdErrorCode.SERVER_ERROR);
		}
	}

	/**
	 * @return the GSAd that the app holds: the banner view of a banner ad, else this ad
	 */
	private GSAd getSource() {
		return bannerView != null ? bannerView : this;
	}

	private void fireFetchedAd() {
		UiThreadHandler.post(new Runnable() {
			public void run() {
				for (GSAdListener listener : listeners) {
					listener.onFetchedAd(getSource());
				}
			}
		});
	}

	/**
	 * Tells the listeners that the ad already loaded is fetched.
	 */
	public void fireAdCached() {
		fireFetchedAd();
	}

	public void fireFailedToReceiveAd(final GSAdErrorCode errorCode) {
		Log.w("Failed to fetch ad: %s", errorCode.getErrorMessage());
		UiThreadHandler.post(new Runnable() {
			public void run() {
				for (GSAdListener listener : listeners) {
					listener.onFailedToFetchAd(getSource(), errorCode);
				}
			}
		});
	}

	public void fireAdClickthrough() {
		UiThreadHandler.post(new Runnable() {
			public void run() {
				for (GSAdListener listener : listeners) {
					listener.onAdClickthrough(getSource());
				}
			}
		});
	}

	public void fireAdDismissal() {
		UiThreadHandler.post(new Runnable() {
			public void run() {
				for (GSAdListener listener : listeners) {
					listener.onAdDismissal(getSource());
				}
			}
		});
	}

	public void fireAdExpansion() {
		UiThreadHandler.post(new Runnable() {
			public void run() {
				for (GSAdListener listener : listeners) {
					listener.onAdExpansion(getSource());
				}
			}
		});
	}

	public void fireAdCollapse() {
		UiThreadHandler.post(new Runnable() {
			public void run() {
				for (GSAdListener listener : listeners) {
					listener.onAdCollapse(getSource());
				}
			}
		});
	}

	public void fireAdResize(final AdPosition position) {
		UiThreadHandler.post(new Runnable() {
			public void run() {
				for (GSAdListener listener : listeners) {
					listener.onAdResize(getSource(), position.getX(), position.getY(), position.getWidth(),
							position.getHeight());
				}
			}
		});
	}

	/**
	 * Tells the ad's script that an MRAID command failed.
	 */
	public void fireMraidError(String message, String action) {
		webView.execJavascript("EventHandler.broadcastEvent('error', " + JSONObject.quote(message) + ", "
				+ JSONObject.quote(action) + ");");
	}

	/**
	 * Tells the ad's script that a picture has been saved to the gallery.
	 */
	public void fireImageSaved() {
		webView.execJavascript("EventHandler.broadcastEvent('imageSaved');");
	}

	protected abstract void onStartThrottlingFetches();

	protected abstract void onStopThrottlingFetches();

	public abstract void onClickthroughFailure();
}
