/*
 * Robolectric tests of the web shell: the start page and its JavaScript interfaces, keyboard
 * reports, the queue that holds calls until the web app is ready, hiding the keyboard and
 * reloading, device facts, date formatting and the periodic date-time push. The tests call the
 * bridge object directly through TestApp helpers and check what reached the web view by reading
 * the last loaded URL.
 */
package com.ralbetra.x1;

import static com.ralbetra.x1.TestApp.awaitUrl;
import static com.ralbetra.x1.TestApp.bridge;
import static com.ralbetra.x1.TestApp.idle;
import static com.ralbetra.x1.TestApp.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import com.ralbetra.x1.audio.DcsHeadsetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** The README's start command runs this and prints what the web view holds. */
    @Test
    public void startLoadsStartPageWithInterfaces() {
        // Confirms that the application class is ApplicationLoader, so its onCreate has run before
        // the activity starts.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationLoader);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        ShadowWebView webView = shadowOf(activity.webView);
        System.out.println("loaded " + webView.getLastLoadedUrl());
        assertEquals(BrowserActivity.START_PAGE, webView.getLastLoadedUrl());
        for (String name : new String[]{"AppJavascriptInterface", "GiraBluetoothManager", "GiraFirmwareUpdateManager"}) {
            assertEquals(name, webView.getJavascriptInterface(name).getClass().getSimpleName());
            System.out.println("interface " + name);
        }
        // The first service the activity starts must be DcsHeadsetService.
        assertEquals(DcsHeadsetService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        DcsHeadsetService headset = Robolectric.buildService(DcsHeadsetService.class).create().get();
        // The headset service goes into the foreground with a notification, and the channel that
        // notification names must be registered with the notification manager.
        String channel = shadowOf(headset).getLastForegroundNotification().getChannelId();
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(channel));
    }

    @Test
    public void keyboardShownAndHiddenFromVisibleFrame() {
        BrowserActivity activity = TestApp.start();
        int height = activity.webView.getRootView().getHeight();
        // Halving the display height simulates a keyboard covering half the screen; the expected
        // call then carries 50.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height / 2);
        // Runs the global-layout listeners of the view tree, which is where the keyboard check
        // happens.
        activity.webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript:window.Gira.AppLifecycleManager.keyboardIsShown(50)", lastUrl(activity));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height);
        activity.webView.getViewTreeObserver().dispatchOnGlobalLayout();
        // Restoring the full height must report the keyboard as hidden.
        assertEquals("javascript:window.Gira.AppLifecycleManager.keyboardIsHidden()", lastUrl(activity));
    }

    @Test
    public void callsWaitUntilAppIsReady() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        List<Integer> ran = new ArrayList<>();
        activity.postToApp(() -> ran.add(1));
        activity.postToApp(() -> ran.add(2));
        // Before appIsReady both runnables wait in the queue, so running the looper leaves the
        // list empty.
        idle();
        assertTrue(ran.isEmpty());
        // Readiness releases the queued calls in the order they were posted.
        bridge(activity).appIsReady(true);
        idle();
        assertEquals(Arrays.asList(1, 2), ran);
        // Once the app is ready, a new call is posted straight to the web view without queueing.
        activity.postToApp(() -> ran.add(3));
        idle();
        assertEquals(Arrays.asList(1, 2, 3), ran);
    }

    @Test
    public void hideKeyboardAndReload() {
        BrowserActivity activity = TestApp.start();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(activity).setCurrentFocus(activity.webView);
        // The soft input is shown first, so that hideKeyboard has something to hide.
        imm.showSoftInput(activity.webView, 0);
        bridge(activity).hideKeyboard();
        idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        bridge(activity).reloadWebView();
        idle();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void deviceFacts() {
        AppJavascriptInterface bridge = bridge(TestApp.start());
        assertEquals(Locale.getDefault().getLanguage(), bridge.getLanguage());
        // The value is the SDK level Robolectric runs these tests with.
        assertEquals(35, bridge.getApiLevel());
        // The app under test has no debuggable flag, so isDebug is false.
        assertFalse(bridge.isDebug());
        assertNotNull(bridge.getCurrentDate());
    }

    @Test
    public void formattedDateTimeInUserFormats() {
        BrowserActivity activity = TestApp.start();
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "24");
        // With 24-hour time set, "2024-03-05 14:07:00" gives the short date 3/5/24 and the time
        // 14:07.
        assertEquals("{\"date\":\"3/5/24\", \"time\":\"14:07\"}", bridge(activity).getFormattedDateTime("2024-03-05 14:07:00"));
        // Text that does not parse gives empty strings for both date and time rather than an
        // error.
        assertEquals("{\"date\":\"\", \"time\":\"\"}", bridge(activity).getFormattedDateTime("yesterday"));
    }

    @Test
    public void deviceDateTimeSentUntilDisabled() {
        BrowserActivity activity = TestApp.start();
        bridge(activity).enableDeviceDateTime(true);
        // Once enabled, a setDateTime call carrying a date object must reach the web view.
        assertTrue(awaitUrl(activity, "deviceDateTime.setDateTime({\"date\":").endsWith("\"})"));

        BrowserActivity stopped = TestApp.start();
        bridge(stopped).enableDeviceDateTime(true);
        bridge(stopped).enableDeviceDateTime(false);
        // After disabling, 1.5 seconds pass and the last URL is still the start page, so no date
        // was sent.
        TestApp.sleep(1500);
        assertEquals(BrowserActivity.START_PAGE, lastUrl(stopped));
        // Enabling again after a disable must resume the sending.
        bridge(stopped).enableDeviceDateTime(true);
        assertTrue(awaitUrl(stopped, "deviceDateTime.setDateTime({\"date\":").endsWith("\"})"));

        // enabled twice, the date still comes once a period
        BrowserActivity twice = TestApp.start();
        bridge(twice).enableDeviceDateTime(true);
        bridge(twice).enableDeviceDateTime(true);
        // After 2.5 seconds the pending main-looper tasks run one by one. Each time a date call
        // appears it is counted and the URL is reset, so that a second date would be seen.
        // Enabling twice must give one date, not two.
        TestApp.sleep(2500);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int dates = 0;
        while (!looper.isIdle()) {
            looper.runOneTask();
            if (shadowOf(twice.webView).getLastLoadedUrl().contains("setDateTime")) {
                dates++;
                twice.webView.loadUrl(BrowserActivity.START_PAGE);
            }
        }
        assertEquals(1, dates);
    }
}
