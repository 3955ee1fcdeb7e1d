/*
 * Manages one Bluetooth LE GATT connection to the device at a fixed address and reports its
 * progress to JavaScript in the WebView through window.Gira.Bluetooth.NativeApi calls. connect()
 * schedules connectGatt after 300 ms. Once connected, GattCallback discovers services,
 * initCharacteristics looks up the write and read characteristics and writes the notification
 * descriptor, and only a successful descriptor write sends onConnected. Reads, writes and
 * notifications are reported back with the address and the value converted by
 * BytesUtil.bytesToHex. disconnect() is delayed by 3 s on mHandler and is cancelled by a later
 * connect(); mGatt, the characteristics and the two runnables are the state these paths share.
 */
package com.ralbetra.x1.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ralbetra.x1.BytesUtil;
import com.ralbetra.x1.MainWebView;

class GiraBluetoothDevice {
    private static final String LOG_TAG = "GiraBluetoothManager";

    private final BluetoothManager mManager;
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private final BluetoothGattCallback mCallback;
    private final MainWebView webView;

    /**
     * Created in the constructor, so the delayed connect and disconnect runnables run on the
     * looper of the thread that built this object.
     */
    private final Handler mHandler;
    private BluetoothDevice device;

    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattDescriptor clientCharacteristicDesc;

    private final String address;

    private BluetoothGatt mGatt;

    private final Object mLock = new Object();

    GiraBluetoothDevice(String address, MainWebView webView) {
        this.address = address;
        this.webView = webView;

        mManager =
                (BluetoothManager) webView.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mCallback = new GattCallback();

        mHandler = new Handler();
    }


    /**
     * Returns null when no adapter is available, which makes doConnect and runnableConnect give up
     * without connecting.
     */
    private BluetoothDevice tryGetDevice(BluetoothAdapter adapter) {
        if (adapter != null) {
            return adapter.getRemoteDevice(address);
        }

        return null;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Expects the service and both characteristics to exist; if getService or getCharacteristic
     * returns null, a later call throws NullPointerException, which onServicesDiscovered catches
     * and reports as a disconnect. Enabling the notification locally only affects this side, so
     * the client configuration descriptor is also written to the device; its completion arrives in
     * onDescriptorWrite.
     */
    public void initCharacteristics() {
        if (mGatt != null) {
            BluetoothGattService service = mGatt.getService(GiraBluetoothManager.ServiceUUID);
            writeCharacteristic = service.getCharacteristic(GiraBluetoothManager.WriteUUID);
            // Default write type asks for a response, so each write's result comes back through
            // onCharacteristicWrite.
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            readCharacteristic = service.getCharacteristic(GiraBluetoothManager.ReadUUID);

            boolean characteristicSuccess =
                    mGatt.setCharacteristicNotification(readCharacteristic, true);

            BluetoothGattDescriptor descriptor =
                    readCharacteristic.getDescriptor(GiraBluetoothManager.ClientCharacteristicConfigUUID);

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);

            if (!characteristicSuccess) {
                Log.d(LOG_TAG, "setting characteristic notification failed");
            }
        }
    }

    private void doConnect() {
        // Cancelling a pending disconnect lets a connect() within 3 s of disconnect() keep the
        // link; removing runnableConnect keeps repeated calls from opening two GATT clients.
        mHandler.removeCallbacks(runnableDisconnect);
        mHandler.removeCallbacks(runnableConnect);

        BluetoothDevice device = tryGetDevice(GiraBluetoothManager.tryGetAdapter(webView.getContext()));
        this.device = device;

        if (this.device == null) {
            return;
        }

        int state = mManager.getConnectionState(this.device, BluetoothProfile.GATT);

        // Already connected: rediscovering services re-runs initCharacteristics and, through the
        // descriptor write, sends onConnected again.
        if (mGatt != null && state == BluetoothProfile.STATE_CONNECTED) {
            mGatt.discoverServices();
        } else {
            // A stale client is closed and the characteristics cleared, so reads and writes report
            // failure until the new connection is set up.
            if (mGatt != null) {
                mGatt.close();
                writeCharacteristic = null;
                readCharacteristic = null;
                mGatt = null;
            }

            mHandler.postDelayed(runnableConnect, 300);
        }
    }

    public void notifyConnected() {
        // Posted to the WebView so loadUrl runs on its UI thread; the address is passed as a
        // quoted JavaScript string literal.
        webView.post(new Runnable() {
            public void run() {
                String param = "\"" + address + "\"";

                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onConnected(" + param + ")");
            }
        });
    }

    public void notifyDisconnected(final String cause) {
        webView.post(new Runnable() {
            public void run() {
                String param = "\"" + address + "\", \"" + cause + "\"";

                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onDisconnected(" + param + ")");
            }
        });
    }

    private final Runnable runnableDisconnect = new Runnable() {
        @Override
        public void run() {
            doDisconnect();
        }
    };

    /**
     * Acts only when a GATT client exists. JavaScript is told at once, and the later
     * STATE_DISCONNECTED callback sends another onDisconnected with the GATT status; the client
     * stays open until close().
     */
    private void doDisconnect(final String cause) {
        if (mGatt != null) {
            mGatt.disconnect();
            notifyDisconnected(cause);
        }
    }

    private void doDisconnect() {
        String cause = "app initiated disconnect";
        doDisconnect(cause);
    }

    private final Runnable runnableConnect = new Runnable() {
        @Override
        public void run() {
            BluetoothDevice device =
                    tryGetDevice(GiraBluetoothManager.tryGetAdapter(webView.getContext()));
            GiraBluetoothDevice.this.device = device;

            if (GiraBluetoothDevice.this.device == null) {
                return;
            }

            // autoConnect is false, so this is a direct connection attempt; the outcome arrives in
            // GattCallback.onConnectionStateChange.
            mGatt =
                    GiraBluetoothDevice.this.device.connectGatt(
                            webView.getContext(), false, mCallback);
        }
    };

    /**
     * Any status other than GATT_SUCCESS drops the link, with the numeric status appended to the
     * cause sent to JavaScript.
     */
    private void handleGattStatus(int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            String cause =
                    "app initiated disconnect. Reason is invalid GATT state: " + status;
            doDisconnect(cause);
        }
    }

    public void valueReadOrNotified(final BluetoothGattCharacteristic characteristic, final int status) {
        final boolean success = status == BluetoothGatt.GATT_SUCCESS;

        // Converted here, before posting, so the text sent is the value as it was when the
        // callback fired.
        final String data = BytesUtil.bytesToHex(characteristic.getValue());

        // inform Javascript about read or changed value
        webView.post(new Runnable() {
            public void run() {
                String param = "\"" + address + "\", \"" + data + "\"";
                String successStr = String.valueOf(success);

                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onValueRead(" + param + ", " + successStr + ")");

                Log.d(LOG_TAG, "read " + data + " with status " + status);
            }
        });
    }

    private void sendWriteRequestNow(final String dataHex) {
        boolean writeSuccess = false;
        String sent = "false";

        if (mGatt != null && writeCharacteristic != null) {
            writeCharacteristic.setValue(BytesUtil.hexStringToByteArray(dataHex));
            // True only means the request was queued; the device's answer arrives later in
            // onCharacteristicWrite and is sent on as onValueWrite.
            writeSuccess = mGatt.writeCharacteristic(writeCharacteristic);

            Log.d(LOG_TAG, "write send returned " + writeSuccess + ". Data is " + dataHex);
        }

        if (writeSuccess) {
            sent = "true";
        }

        // JavaScript gets onValueWriteSent with false when there is no GATT client or write
        // characteristic yet.
        final String param = "\"" + address + "\", \"" + dataHex + "\", " + sent;
        webView.post(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onValueWriteSent(" + param + ")");
            }
        });
    }

    private void sendReadRequestNow() {
        boolean readSuccess = false;

        if (mGatt != null) {
            try {
                // readCharacteristic is null until initCharacteristics has run; a
                // NullPointerException from this call is caught and reported as false.
                readSuccess = mGatt.readCharacteristic(readCharacteristic);
            } catch (NullPointerException ignored) {
                Log.d(LOG_TAG, "info: Gatt threw NullPointer");
            }
        }

        final String param = "\"" + address + "\", " + readSuccess;
        webView.post(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onValueReadSent(" + param + ")");
            }
        });
    }

    public void sendWriteRequest(final String data) {
        sendWriteRequestNow(data);
    }

    /**
     * The read result reaches JavaScript first as onValueReadSent and later, from
     * onCharacteristicRead, as onValueRead.
     */
    public void sendReadRequest() {
        sendReadRequestNow();
    }

    public void connect() {
        doConnect();
    }

    public void disconnect() {
        // Replaces any earlier pending disconnect, so the 3000 ms wait restarts from the latest
        // call.
        mHandler.removeCallbacks(runnableDisconnect);
        mHandler.postDelayed(runnableDisconnect, 3000);
    }

    public void close() {
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * Bluetooth calls these methods off the UI thread, so every result for JavaScript goes through
     * webView.post.
     */
    class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mConnectionState = newState;

            Log.d(LOG_TAG, "connection state changed to " + mConnectionState + "with status:" + status);

            switch (mConnectionState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // JavaScript is not told yet; onConnected is sent only after services are
                    // found and the descriptor write succeeds.
                    gatt.discoverServices();

                    Log.d(LOG_TAG, "notify gatt connected. " + address);
                    break;

                case BluetoothProfile.STATE_CONNECTING:

                    Log.d(LOG_TAG, "notify gatt connecting. " + address);
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:

                    Log.d(LOG_TAG, "notify gatt disconnect. " + address);
                    notifyDisconnected("disconnected with status " + status);
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:

                    Log.d(LOG_TAG, "notify gatt disconnecting. " + address);
                    break;
            }
        }

        @Override
        public void onCharacteristicRead(
                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // inform Javascript about value was read
            valueReadOrNotified(characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            Log.d(LOG_TAG, "write returned " + status + ". Data is " + BytesUtil.bytesToHex(characteristic.getValue()));

            final String data = BytesUtil.bytesToHex(characteristic.getValue());
            // inform Javascript about write complete
            webView.post(new Runnable() {
                public void run() {
                    boolean success = status == BluetoothGatt.GATT_SUCCESS;

                    String param = "\"" + address + "\", \"" + data + "\"";
                    String successStr = String.valueOf(success);

                    webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onValueWrite(" + param + ", " + successStr + ", " + status + ")");
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    initCharacteristics();
                }

                // Runs for failed statuses too, so a failed discovery disconnects.
                handleGattStatus(status);
                Log.d(LOG_TAG, "info: onServicesDiscovered-with status:" + status);
            } catch (NullPointerException ignored) {
                // Reached when the expected service or a characteristic is missing; JavaScript is
                // told of a disconnect, but the GATT link itself is left open.
                Log.d(LOG_TAG, "info: Gatt threw NullPointer");
                notifyDisconnected("Gatt threw NullPointer");
            }
        }

        @Override
        public void onDescriptorWrite(
                BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            // Only a successful write of the client configuration descriptor counts as ready, so
            // onConnected follows the enabling of notifications.
            if (gatt != null
                    && status == BluetoothGatt.GATT_SUCCESS
                    && descriptor.getUuid().equals(GiraBluetoothManager.ClientCharacteristicConfigUUID)) {
                notifyConnected();
            }

            handleGattStatus(status);
            Log.d(LOG_TAG, "info: onDescriptorWrite-with status:" + status);
        }

        /**
         * Values the device pushes reach JavaScript through the same onValueRead call as explicit
         * reads.
         */
        @Override
        public void onCharacteristicChanged(
                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            Log.d(LOG_TAG, "characteristic changed " + BytesUtil.bytesToHex(characteristic.getValue()));

            // a notification carries no status of its own, so it counts as a success
            valueReadOrNotified(characteristic, BluetoothGatt.GATT_SUCCESS);
        }
    }
}
