/*
 * Tracks whether a wired headset is plugged in and whether a Bluetooth headset is connected, and
 * tells registered listeners each time a matching broadcast arrives. onCreate() may move the
 * service to the foreground, then registers one receiver whose filter gets Bluetooth actions only
 * when a default adapter is available. The receiver updates two flags that the getters return.
 * Other code reaches the service through a static instance that exists only from onStartCommand()
 * until onDestroy(). Wired state comes only from broadcasts, while the Bluetooth getter can also
 * refresh itself from the adapter.
 */
package com.ralbetra.x1.audio;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.ralbetra.x1.firebase.DcsNotificationService;

import java.util.ArrayList;
import java.util.Objects;

public class DcsHeadsetService extends Service {
    private static final String LOG_TAG = DcsHeadsetService.class.getSimpleName();
    private static final String ACTION_HEADSET_PLUG = "android.intent.action.HEADSET_PLUG";
    /**
     * Set by onStartCommand() and cleared by onDestroy(), so getSharedInstance() returns null
     * before the service has been started and after it is destroyed.
     */
    private static DcsHeadsetService sharedInstance;
    private boolean isBtHeadsetConnected;
    private boolean isHeadsetPlugged;
    private final BroadcastReceiver receiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Every broadcast the filter admits reaches the listener loop below, so
                    // connectivity and SCO audio updates also notify listeners even though they
                    // change no field.
                    if (ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                        // A missing extra defaults to 0 and counts as unplugged.
                        int state = intent.getIntExtra("state", 0);
                        isHeadsetPlugged = (state == 1); // state: 0 for unplugged, 1 for plugged.
                    } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(
                            intent.getAction())) {
                        // A missing extra defaults to disconnected, so such a broadcast clears the
                        // flag.
                        int state =
                                intent.getIntExtra(
                                        BluetoothHeadset.EXTRA_STATE,
                                        BluetoothHeadset.STATE_DISCONNECTED);
                        updateBluetoothHeadsetState(state == BluetoothHeadset.STATE_CONNECTED);
                    }

                    for (StateListener l : stateListeners) {
                        l.onAudioSettingsChanged();
                    }
                }
            };
    private final ArrayList<StateListener> stateListeners = new ArrayList<>();
    private BluetoothAdapter btAdapter;

    public static DcsHeadsetService getSharedInstance() {
        return sharedInstance;
    }

    private void updateBluetoothHeadsetState(boolean connected) {
        if (connected == isBtHeadsetConnected) {
            return;
        }
        isBtHeadsetConnected = connected;
    }

    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the service is put in the foreground before the receiver is
            // registered.
            DcsNotificationService.startServiceInForeground(this, "Headset");
        }
        registerReceiver();
    }

    private void registerReceiver() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ACTION_HEADSET_PLUG);
        try {
            // Bluetooth actions are added to the filter only when SCO is available off call and a
            // default adapter exists. Otherwise btAdapter stays null, and isBtHeadsetConnected()
            // returns the cached flag without querying. No headset counts as connected until the
            // headset profile or a broadcast says so.
            btAdapter =
                    Objects.requireNonNull(audioManager).isBluetoothScoAvailableOffCall()
                            ? BluetoothAdapter.getDefaultAdapter()
                            : null;
            if (btAdapter != null) {
                filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            }
        } catch (NullPointerException error) {
            // A missing audio service lands here, leaving btAdapter unset; the filter still holds
            // the connectivity and wired-headset actions and is registered below.
            Log.e(LOG_TAG, "registerReceiver", error);
        }
        registerReceiver(receiver, filter);
    }

    public void onDestroy() {
        // Pairs with the registration in onCreate(); clearing the static instance stops callers
        // from reaching a destroyed service.
        unregisterReceiver(receiver);
        sharedInstance = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedInstance = this;
        // START_NOT_STICKY means the system does not recreate the service after killing it until
        // it is started again.
        return START_NOT_STICKY;
    }

    public void registerStateListener(StateListener listener) {
        // Duplicates are ignored, but the listener is called once right away in either case so it
        // can read the current state without waiting for a broadcast.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
        listener.onAudioSettingsChanged();
    }

    public void unregisterStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public boolean isBtHeadsetConnected() {
        // When the adapter is enabled, the headset profile state replaces the cached flag; when it
        // is off or absent, the last value set by a broadcast or an earlier query is returned.
        if (btAdapter != null && btAdapter.isEnabled()) {
            updateBluetoothHeadsetState(
                    btAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)
                            == BluetoothHeadset.STATE_CONNECTED);
        }
        return isBtHeadsetConnected;
    }

    public boolean isHeadsetPlugged() {
        return isHeadsetPlugged;
    }

    public interface StateListener {
        void onAudioSettingsChanged();
    }
}
