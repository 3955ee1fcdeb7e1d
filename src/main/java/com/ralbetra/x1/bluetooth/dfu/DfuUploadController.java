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
    private final Context Context;
    private final Activity Activity;
    private final WebView webView;
    private UploadModel ActiveUploadModel;
    private UploadModel QueueModel;

    public DfuUploadController(Context context, Activity activity, WebView webview) {
        Context = context;
        Activity = activity;
        webView = webview;
        DfuServiceListenerHelper.registerProgressListener(Activity, DfuProgressListener);
        ((BrowserActivity) Activity).registerMainEventsListener(() -> DfuServiceListenerHelper.unregisterProgressListener(Activity, DfuProgressListener));
    }

    private final DfuProgressListener DfuProgressListener = new DfuProgressListenerAdapter() {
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
            if(ActiveUploadModel.getUploadType().equals("Bootloader")) {
                ActiveUploadModel = QueueModel;
                QueueModel = null;
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(() -> UploadDeviceFirmware(ActiveUploadModel.getAddress(), ActiveUploadModel.getUri(), ActiveUploadModel.getFile().getPath(), ActiveUploadModel.getDeviceName()), 15000);
            } else {
                ActiveUploadModel = null;
                callJavaScriptProgressFunction("complete", true);
            }
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            if (error == 8203 && ActiveUploadModel.getUploadType().equals("Bootloader")) {
                // bootloader upload: report it as finished and continue with the queued upload
                callJavaScriptProgressFunction("progress", 100, "Bootloader");
                ActiveUploadModel = QueueModel;
                QueueModel = null;
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(() -> UploadDeviceFirmware(ActiveUploadModel.getAddress(), ActiveUploadModel.getUri(), ActiveUploadModel.getFile().getPath(), ActiveUploadModel.getDeviceName()), 1000);
            } else {
                callJavaScriptProgressFunction("error", 0, ActiveUploadModel.getUploadType());
            }
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float avgSpeed, final float speed, final int currentPart, final int partsTotal) {
            if (ActiveUploadModel!= null) {
                callJavaScriptProgressFunction("progress", percent, ActiveUploadModel.getUploadType());
            }
        }

        void callJavaScriptProgressFunction(final String type, final boolean status) {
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
    private void UploadDeviceFirmware(String bleDeviceAddress, Uri dfuFileContentUri, String dfuFilePathWithoutExtension, String bleDeviceName) {
        if (!isDfuServiceRunning()) {
            final DfuServiceInitiator starter = new DfuServiceInitiator(bleDeviceAddress)
                    .setDeviceName(bleDeviceName)
                    .setKeepBond(true);
            starter.setZip(dfuFileContentUri, dfuFilePathWithoutExtension);
            starter.start(Activity, DfuService.class);
        } else {

            postToWebView("dfuRunning", "true");
        }
    }
    public void startUploadProcess(
        UploadModel firstUploadModel, UploadModel secondUploadModel
    ) {
        if (isDfuServiceRunning()) {
            postToWebView("dfuRunning", "true");
            return;
        }
        ActiveUploadModel = firstUploadModel;
        QueueModel = secondUploadModel;
        UploadDeviceFirmware(firstUploadModel.getAddress(), firstUploadModel.getUri(), firstUploadModel.getFile().getPath(), firstUploadModel.getDeviceName());
    }
    public void startStmUploadProcess(UploadModel stmUploadModel) {
        if (isDfuServiceRunning()) {
            postToWebView("dfuRunning", "true");
            return;
        }
        ActiveUploadModel = stmUploadModel;
        UploadDeviceFirmware(stmUploadModel.getAddress(), stmUploadModel.getUri(), stmUploadModel.getFile().getPath(), stmUploadModel.getDeviceName());
    }


    /**
     * Checks if the DFU service is still running.
     *
     * @return <code>true</code> if a DFU operation is still running in the service.
     */
    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) Context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (DfuService.class.getName().equals(service.service.getClassName()))
                    return true;
            }
        }
        return false;
    }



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
