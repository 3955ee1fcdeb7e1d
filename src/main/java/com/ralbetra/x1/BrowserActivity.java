package com.ralbetra.x1;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralbetra.x1.audio.DcsHeadsetService;
import com.ralbetra.x1.bluetooth.GiraBluetoothManager;
import com.ralbetra.x1.bluetooth.GiraFirmwareUpdateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The shell: a web view showing the web app, which reaches the native side through the three
 * JavaScript interfaces registered here.
 */
public class BrowserActivity extends Activity {
    public static final String START_PAGE = "file:///android_asset/index.html";

    public MainWebView webView;
    private AppJavascriptInterface appJavascriptInterface;
    private GiraBluetoothManager giraBluetoothManager;
    private volatile boolean webViewPageLoaded = false;
    private final ConcurrentLinkedQueue<Runnable> appQueue = new ConcurrentLinkedQueue<>();
    private final List<OnMainEvents> mainEventsListeners = new ArrayList<>();

    public interface OnMainEvents {
        void onAppDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new MainWebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webViewPageLoaded = true;
            }
        });

        appJavascriptInterface = new AppJavascriptInterface(this);
        giraBluetoothManager = new GiraBluetoothManager(webView, this);
        webView.addJavascriptInterface(appJavascriptInterface, "AppJavascriptInterface");
        webView.addJavascriptInterface(giraBluetoothManager, "GiraBluetoothManager");
        webView.addJavascriptInterface(new GiraFirmwareUpdateManager(webView, this), "GiraFirmwareUpdateManager");

        AndroidBug5497Workaround.assistActivity(this);
        webView.loadUrl(START_PAGE);
        startService(new Intent(this, DcsHeadsetService.class));
    }

    @Override
    protected void onDestroy() {
        for (OnMainEvents listener : mainEventsListeners) {
            listener.onAppDestroy();
        }
        giraBluetoothManager.destroy();
        super.onDestroy();
    }

    public boolean isWebViewPageLoaded() {
        return webViewPageLoaded;
    }

    public boolean isDebug() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public void registerMainEventsListener(OnMainEvents listener) {
        mainEventsListeners.add(listener);
    }

    /**
     * Runs the call on the web view's thread once the web app has said it is ready. Calls made
     * before that wait in a queue, which postQueueToApp empties in order.
     */
    public void postToApp(Runnable runnable) {
        if (appJavascriptInterface.getIsReady()) {
            webView.post(runnable);
        } else {
            appQueue.add(runnable);
            // The web app may have become ready since the check above, after its queue was sent.
            if (appJavascriptInterface.getIsReady()) {
                postQueueToApp();
            }
        }
    }

    public void postQueueToApp() {
        Runnable runnable;
        while ((runnable = appQueue.poll()) != null) {
            webView.post(runnable);
        }
    }

    /**
     * An active door station account needs the push connection, where pushes are enabled.
     */
    public void setSdaActive(boolean active) {
        if (active && appJavascriptInterface.isPushNotificationEnabled()) {
            ApplicationLoader.startNotificationService(this);
        }
    }
}
