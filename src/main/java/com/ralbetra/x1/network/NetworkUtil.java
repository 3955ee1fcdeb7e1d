package com.ralbetra.x1.network;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

public class NetworkUtil {

    /**
     * Shows the system's request to turn Bluetooth on.
     */
    public static void askUserForEnableBt(Activity activity) {
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }
}
