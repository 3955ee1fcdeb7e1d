/*
 * Starts firmware updates on a Bluetooth device through the DFU library's background service, and
 * reports each stage to the page in the WebView by running JavaScript calls to
 * onDfuProgressChange. The start methods store the upload models in activeUploadModel and
 * queueModel, and the progress listener then reads both fields. When an upload of type
 * "Bootloader" completes, or fails with error 8203, the queued model becomes active and is started
 * after a delay. While the service is running, a start is refused with a "dfuRunning" message. The
 * listener is registered in the constructor and removed through the activity's main-events
 * listener.
 */
package com.ralbetra.x1.bluetooth.dfu;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;

import com.ralbetra.x1.BrowserActivity;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuUploadController {
    private final Context context;
    private final Activity activity;
    private final WebView webView;
    /**
     * The upload now running; its upload type decides whether the listener moves on to queueModel
     * when it completes.
     */
    private UploadModel activeUploadModel;
    /**
     * The upload to start after a "Bootloader" upload; it is set to null once it has been moved to
     * activeUploadModel.
     */
    private UploadModel queueModel;

    public DfuUploadController(Context context, Activity activity, WebView webview) {
        this.context = context;
        this.activity = activity;
        webView = webview;
        // Each controller registers the listener once, and the lambda handed to the
        // BrowserActivity removes it again; because of the cast, any other Activity type throws
        // ClassCastException.
        DfuServiceListenerHelper.registerProgressListener(activity, dfuProgressListener);
        ((BrowserActivity) activity).registerMainEventsListener(() -> DfuServiceListenerHelper.unregisterProgressListener(activity, dfuProgressListener));
    }

    /**
     * The DFU library calls these methods, and each one forwards to the WebView; the completion
     * and error callbacks also advance the two-step upload sequence.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            callJavaScriptProgressFunction("connecting", true);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            callJavaScriptProgressFunction("starting", true);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // After the bootloader, the queued upload starts 15000 ms (15 s) later; the lambda
            // reads activeUploadModel only when it runs, so it uploads the model moved into place
            // here.
            if(activeUploadModel.getUploadType().equals("Bootloader")) {
                activeUploadModel = queueModel;
                queueModel = null;
                new Handler().postDelayed(() -> uploadDeviceFirmware(activeUploadModel.getAddress(), activeUploadModel.getUri(), activeUploadModel.getFile().getPath(), activeUploadModel.getDeviceName()), 15000);
            } else {
                activeUploadModel = null;
                // Only a non-bootloader completion tells the page "complete", so a two-step
                // sequence reports completion once, at the end.
                callJavaScriptProgressFunction("complete", true);
            }
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            if (error == 8203 && activeUploadModel.getUploadType().equals("Bootloader")) {
                // bootloader upload: report it as finished and continue with the queued upload
                callJavaScriptProgressFunction("progress", 100, "Bootloader");
                activeUploadModel = queueModel;
                queueModel = null;
                // This path waits 1000 ms, not the 15000 ms used after a normal completion.
                new Handler().postDelayed(() -> uploadDeviceFirmware(activeUploadModel.getAddress(), activeUploadModel.getUri(), activeUploadModel.getFile().getPath(), activeUploadModel.getDeviceName()), 1000);
            } else {
                // Any other error reports progress 0 with the active upload type, for example
                // ('error', 0, 'Bootloader').
                callJavaScriptProgressFunction("error", 0, activeUploadModel.getUploadType());
            }
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float avgSpeed, final float speed, final int currentPart, final int partsTotal) {
            // Progress events that arrive after the final completion, when activeUploadModel is
            // null, are dropped.
            if (activeUploadModel!= null) {
                callJavaScriptProgressFunction("progress", percent, activeUploadModel.getUploadType());
            }
        }

        void callJavaScriptProgressFunction(final String type, final boolean status) {
            // View.post queues loadUrl on the UI thread; for example ("starting", true) evaluates
            // onDfuProgressChange('starting', true).
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(
                            "javascript:"
                                    + "window.Gira.Bluetooth.NativeApi"
                                    + ".onDfuProgressChange"
                                    + "("
                                    + "'" + type + "'"
                                    + ", "
                                    + status
                                    + ")"
                    );
                }
            });
        }

        // The same call with a numeric progress and the upload type, e.g. ("progress", 42,
        // "Bootloader") gives onDfuProgressChange('progress', 42, 'Bootloader').
        void callJavaScriptProgressFunction(final String type, final int progress, final String filename) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(
                            "javascript:"
                                    + "window.Gira.Bluetooth.NativeApi"
                                    + ".onDfuProgressChange"
                                    + "("
                                    + "'" + type + "'"
                                    + ", "
                                    + progress
                                    + ", "
                                    + "'" + filename + "'"
                                    + ")"
                    );
                }
            });
        }
    };
    /**
     * Starts the service only if no DfuService instance is running; the zip is passed both as a
     * content URI and as a file path, and the device bond is kept across the update.
     */
    private void uploadDeviceFirmware(String bleDeviceAddress, Uri dfuFileContentUri, String dfuFilePathWithoutExtension, String bleDeviceName) {
        if (!isDfuServiceRunning()) {
            final DfuServiceInitiator starter = new DfuServiceInitiator(bleDeviceAddress)
                    .setDeviceName(bleDeviceName)
                    .setKeepBond(true);
            starter.setZip(dfuFileContentUri, dfuFilePathWithoutExtension);
            starter.start(activity, DfuService.class);
        } else {

            postToWebView("dfuRunning", "true");
        }
    }
    /**
     * The first model runs now; the second is started only by the listener, and only if the first
     * has upload type "Bootloader".
     */
    public void startUploadProcess(
        UploadModel firstUploadModel, UploadModel secondUploadModel
    ) {
        if (isDfuServiceRunning()) {
            postToWebView("dfuRunning", "true");
            return;
        }
        activeUploadModel = firstUploadModel;
        queueModel = secondUploadModel;
        uploadDeviceFirmware(firstUploadModel.getAddress(), firstUploadModel.getUri(), firstUploadModel.getFile().getPath(), firstUploadModel.getDeviceName());
    }
    /**
     * Starts a single upload and sets only activeUploadModel, so a non-bootloader type is reported
     * as "complete" when it finishes.
     */
    public void startStmUploadProcess(UploadModel stmUploadModel) {
        if (isDfuServiceRunning()) {
            postToWebView("dfuRunning", "true");
            return;
        }
        activeUploadModel = stmUploadModel;
        uploadDeviceFirmware(stmUploadModel.getAddress(), stmUploadModel.getUri(), stmUploadModel.getFile().getPath(), stmUploadModel.getDeviceName());
    }


    /**
     * Checks if the DFU service is still running.
     *
     * @return <code>true</code> if a DFU operation is still running in the service.
     */
    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Compares the class name of each running service with DfuService; a null
            // ActivityManager counts as not running.
            for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (DfuService.class.getName().equals(service.service.getClassName()))
                    return true;
            }
        }
        return false;
    }



    /**
     * status goes into the script without quotes, so "true" reaches the page as the boolean true,
     * the same form as the two-argument call in the listener.
     */
    private void postToWebView(String type, String status) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(
                        "javascript:"
                                + "window.Gira.Bluetooth.NativeApi"
                                + ".onDfuProgressChange"
                                + "("
                                + "'" + type + "'"
                                + ", "
                                + status
                                + ")"
                );
            }
        });
    }
}
