package com.ralbetra.x1.bluetooth.dfu;

import android.net.Uri;

import java.io.File;

/**
 * One firmware upload: the file and the device it goes to.
 */
public interface UploadModel {
    File getFile();

    Uri getUri();

    String getAddress();

    String getDeviceName();

    /**
     * "Bootloader" or "Application".
     */
    String getUploadType();
}
