package com.ralbetra.x1.bluetooth;

/**
 * Receives the result of GiraStmFirmwareUpdate.run: ready to upload, or an error text.
 */
public interface IStmFirmwareReady {
    void onReadyForUpload();

    void onError(String err);
}
