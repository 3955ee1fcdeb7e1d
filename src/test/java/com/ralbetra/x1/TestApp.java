package com.ralbetra.x1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * Starts the app as the host does and reads what it hands back to the web app.
 */
public class TestApp {

    /**
     * A started BrowserActivity whose start page has loaded and whose web app said it is ready.
     */
    public static BrowserActivity start() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, BrowserActivity.START_PAGE);
        bridge(activity).appIsReady(true);
        idle();
        return activity;
    }

    public static AppJavascriptInterface bridge(BrowserActivity activity) {
        return (AppJavascriptInterface) shadowOf(activity.webView).getJavascriptInterface("AppJavascriptInterface");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String lastUrl(BrowserActivity activity) {
        idle();
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /**
     * Waits up to 10 s for background work to hand the web app a URL that contains the text.
     */
    public static String awaitUrl(BrowserActivity activity, String text) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String url = lastUrl(activity);
            if (url != null && url.contains(text)) {
                return url;
            }
            sleep(20);
        }
        fail("no URL with " + text + ", last was " + lastUrl(activity));
        return null;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
