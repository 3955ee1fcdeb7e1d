/*
 * Connects to the device at the given address over GATT, discovers its services and tells an
 * IStmFirmwareReady listener whether the manager's ServiceUUID service is present. In the
 * discovery callback and in the disconnect branch, the connection is closed before the listener is
 * called. A failed connection, a failed discovery and a missing service all end in onError with a
 * message.
 */
package com.ralbetra.x1.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.webkit.WebView;

/**
 * Checks over GATT that the device offers the firmware update service before an upload starts.
 * The connection is closed again before onReadyForUpload, so that the upload can connect.
 */
class GiraStmFirmwareUpdate {
    private final WebView webView;
    private final String address;

    GiraStmFirmwareUpdate(WebView webView, String address) {
        this.webView = webView;
        this.address = address;
    }

    void run(final IStmFirmwareReady listener) {
        // Without an adapter the listener gets an error at once and no connection is attempted.
        BluetoothAdapter adapter = GiraBluetoothManager.tryGetAdapter(webView.getContext());
        if (adapter == null) {
            listener.onError("Bluetooth is not available");
            return;
        }
        // autoConnect is false, so this is a direct connection attempt now rather than a wait for
        // the device to appear.
        adapter.getRemoteDevice(address).connectGatt(webView.getContext(), false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    listener.onError("connection failed with status " + status);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // A failed discovery is treated the same as a missing service.
                boolean serviceFound = status == BluetoothGatt.GATT_SUCCESS
                        && gatt.getService(GiraBluetoothManager.ServiceUUID) != null;
                gatt.close();
                if (serviceFound) {
                    listener.onReadyForUpload();
                } else {
                    listener.onError("firmware update service not found");
                }
            }
        });
    }
}
