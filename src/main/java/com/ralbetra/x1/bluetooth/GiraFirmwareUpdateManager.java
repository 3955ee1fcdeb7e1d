/*
 * Exposes firmware update calls to the web page. Firmware bundled in assets is copied into
 * firmware/<hardwareType>/ under the app's external files folder, wrapped in UploadModelAdapter
 * objects and handed to DfuUploadController. For the STM path, a preparation run must report
 * readiness before the upload starts. Rejected paths and preparation errors are reported to the
 * page as an 'error' progress change.
 */
package com.ralbetra.x1.bluetooth;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ralbetra.x1.BytesUtil;
import com.ralbetra.x1.bluetooth.dfu.DfuUploadController;
import com.ralbetra.x1.bluetooth.dfu.UploadModelAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("unused")
public class GiraFirmwareUpdateManager {

    private final WebView webView;
    /**
     * Used only to answer getDownloadedFirmwares.
     */
    private final GiraBluetoothFileManager fileManager;
    private final DfuUploadController mDfuUploadController;

    public GiraFirmwareUpdateManager(WebView webView, Activity activity) {
        this.webView = webView;
        fileManager = new GiraBluetoothFileManager();
        mDfuUploadController = new DfuUploadController(activity.getBaseContext(), activity, webView);
    }

    /**
     * For example, hardwareType "X" gives "modules/bluetooth/firmware/files/X/".
     */
    private String getAssetsFirmwareFolder (String hardwareType) {
        return "modules/bluetooth/firmware/files/" + hardwareType + "/";
    }
    /**
     * For example, ("X", "app.bin") gives "<external files>/firmware/X/app.bin".
     */
    private String getFileSystemFirmwarePath (String hardwareType, String firmwareFileName) {
        return this.webView.getContext().getExternalFilesDir(null) + "/firmware/" + hardwareType + "/" + firmwareFileName;
    }

    /**
     * Returns the target path, or null after posting an error when the resolved path leaves the
     * firmware folder. For example, hardwareType "../other" canonicalizes outside it and gives
     * null.
     */
    private String copyFirmwareToFileSystem(String hardwareType, String firmwareFileName) {
        String assetFolder = getAssetsFirmwareFolder(hardwareType);
        String firmwareAssetPath = assetFolder + firmwareFileName;
        String firmwareFilePath = getFileSystemFirmwarePath(hardwareType, firmwareFileName);
        File file = new File(firmwareFilePath);
        File firmwareBase = new File(this.webView.getContext().getExternalFilesDir(null) + "/firmware/");
        if (!isInsideFolder(firmwareBase, file)) {
            Log.e("GFUM::copyFirmware", "invalid firmware path");
            webView.post(() -> webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onDfuProgressChange('error', true)"));
            return null;
        }
        // An existing file is reused as it is and never copied again, so a new asset with the same
        // name does not replace it.
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
                try (InputStream assetStream = this.webView.getContext().getAssets().open(firmwareAssetPath);
                     FileOutputStream fileStream = new FileOutputStream(file)) {
                    BytesUtil.copyStream(assetStream, fileStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // no empty or partial firmware stays behind for later uploads
                file.delete();
            }
        }
        // The path is returned even when copying failed, so a caller's null check catches only
        // rejected paths.
        return firmwareFilePath;
    }

    /**
     * Compares canonical paths, with a trailing separator so the folder itself and siblings with a
     * longer name don't count as inside.
     */
    private boolean isInsideFolder(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public String getDownloadedFirmwares() {
        return this.fileManager.getFiles();
    }

    @JavascriptInterface
    public boolean checkIfFileExists(String fileName, String hardwareType) {
        File file = new File(
                this.webView.getContext().getExternalFilesDir(null)
                + "/GiraFirmwares/" + "/"
                + hardwareType + "/" + fileName);
        return file.exists();
    }

    @JavascriptInterface
    public void isFirmwareAvailable(String bootloaderFilename, String applicationFilename, String hardwareType) {
        final Boolean bootloaderExists = this.checkIfFileExists(bootloaderFilename, hardwareType);
        final Boolean applicationExists = this.checkIfFileExists(applicationFilename, hardwareType);
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                GiraFirmwareUpdateManager.this.webView.loadUrl(
                        "javascript:window.Gira.Bluetooth.NativeApi.onIsFirmwareAvailable("
                                + String.valueOf(bootloaderExists)
                                + ", "
                                + String.valueOf(applicationExists)
                                + ", '"
                                + hardwareType
                                + "')"
                );
            }
        });
    }

    @JavascriptInterface
    public void uploadFirmware (String bootloaderFilename, String applicationFilename, final String address, String hardwareType) {

        final String bootloaderPath = copyFirmwareToFileSystem(hardwareType, bootloaderFilename);
        final String applicationPath = copyFirmwareToFileSystem(hardwareType, applicationFilename);
        if (bootloaderPath == null || applicationPath == null) {
            return;
        }

        UploadModelAdapter bootloaderModel = new UploadModelAdapter() {
            @Override
            public File getFile() {
                return new File(bootloaderPath);
            }

            @Override
            public Uri getUri() {
                return Uri.fromFile(new File(bootloaderPath));
            }

            @Override
            public String getAddress() {
                return address;
            }

            @Override
            public String getDeviceName() {
                return "";
            }

            @Override
            public String getUploadType() {
                return "Bootloader";
            }
        };

        UploadModelAdapter applicationModel = new UploadModelAdapter() {
            @Override
            public File getFile() {
                return new File(applicationPath);
            }

            @Override
            public Uri getUri() {
                return Uri.fromFile(new File(applicationPath));
            }

            @Override
            public String getAddress() {
                return address;
            }

            @Override
            public String getDeviceName() {
                return "";
            }

            @Override
            public String getUploadType() {
                return "Application";
            }
        };

        mDfuUploadController.startUploadProcess(bootloaderModel, applicationModel);
    }

    /**
     * Builds a single application model for the STM upload. A null path returns at once, since the
     * copy step has already posted the error.
     */
    private void startStmUploadProcess(String currentFirmwareFilename, final String address, String hardwareType) {
        final String uploadPath = copyFirmwareToFileSystem(hardwareType, currentFirmwareFilename);
        if (uploadPath == null) {
            return;
        }

        UploadModelAdapter applicationModel = new UploadModelAdapter() {
            @Override
            public File getFile() {
                return new File(uploadPath);
            }

            @Override
            public Uri getUri() {
                return Uri.fromFile(new File(uploadPath));
            }

            @Override
            public String getAddress() {
                return address;
            }

            @Override
            public String getDeviceName() {
                return "";
            }

            @Override
            public String getUploadType() {
                return "Application";
            }
        };

        Log.d("GFUM::startStmUpload", "STM Upload process is started.");
        mDfuUploadController.startStmUploadProcess(applicationModel);
    }

    @JavascriptInterface
    public void uploadStmFirmware (final String applicationFilename, final String address, final String hardwareType) {
        Log.d("GFUM::uploadStmFirmware", applicationFilename + ", " + address + ", " + hardwareType );
        GiraStmFirmwareUpdate firmwareUpdate = new GiraStmFirmwareUpdate(this.webView, address);
        firmwareUpdate.run(new IStmFirmwareReady() {
            @Override
            public void onReadyForUpload() {
                Log.d("GFUM::onReadyForUpload", "Ready for Upload");
                startStmUploadProcess(applicationFilename, address, hardwareType);
            }

            @Override
            public void onError(String err) {
                Log.d("GFUM::onError", err);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(
                                "javascript:window.Gira.Bluetooth.NativeApi.onDfuProgressChange('error', true)"
                        );
                    }
                });
            }
        });
    }
}
