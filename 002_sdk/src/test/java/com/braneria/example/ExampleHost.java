package com.braneria.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.braneria.sdk.GSFullscreenActivity;
import com.braneria.sdk.core.AdWebView;
import com.braneria.sdk.core.FullscreenAdController;
import com.braneria.sdk.core.Preferences;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The example's host: runs ExampleActivity under Robolectric against the ad server that -Dbraneria.adserver names, and
 * prints what the app and the SDK did. -Dexample.guid stores another application ID in the SDK's preferences first.
 * Not a test: run it by name (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // What an app may set in the SDK's preferences: its log level (3 = debug) and, stored first, its GUID.
        app.getSharedPreferences(Preferences.FILE_NAME, Context.MODE_PRIVATE).edit().putString("log_level", "3")
                .putString("guid", System.getProperty("example.guid")).commit();
        System.out.println("ad server: " + System.getProperty("braneria.adserver"));

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        waitForAnswers(2);
        ShadowWebView.LoadDataWithBaseURL banner = shadowOf(findWebView(activity.banner)).getLastLoadDataWithBaseURL();
        System.out.println("banner HTML: " + (banner == null ? "none" : banner.data));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            GSFullscreenActivity fullscreen = Robolectric.buildActivity(GSFullscreenActivity.class, started).setup().get();
            AdWebView webView = activity.fullscreenAd.getWebView();
            System.out.println("activity opened: " + started.getComponent().getClassName() + ", ad shown: "
                    + webView.isShown() + ", script run: " + shadowOf(webView).getLastEvaluatedJavascript());
            System.out.println("full-screen HTML: " + shadowOf(webView).getLastLoadDataWithBaseURL().data.length()
                    + " chars");
            // The ad's RAC.close() calls this.
            ((FullscreenAdController) shadowOf(webView).getJavascriptInterface("FullscreenController")).close();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("activity finishing: " + fullscreen.isFinishing());
        } else if (ShadowLog.getLogsForTag(ExampleActivity.TAG).toString().contains("full-screen ad FETCH_LIMIT")) {
            // Throttled: a fetch fails at once without a request, until Retry-After has passed.
            activity.fullscreenAd.fetch();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            activity.fullscreenAd.fetch();
            waitForAnswers(4);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals(ExampleActivity.TAG) || item.tag.equals("AdSdk")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }

    /** Runs the main looper until the app's listener has heard that many fetch answers, or 20 seconds pass. */
    private static void waitForAnswers(int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            long answers = ShadowLog.getLogsForTag(ExampleActivity.TAG).stream()
                    .filter(item -> item.msg.startsWith("onFetchedAd") || item.msg.startsWith("onFailedToFetchAd")).count();
            if (answers >= count) {
                return;
            }
        }
    }

    private static AdWebView findWebView(View view) {
        if (view instanceof AdWebView) {
            return (AdWebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdWebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
