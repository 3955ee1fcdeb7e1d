/*
 * Bridges call audio between the platform RTP stack and a remote host through a local TCP proxy,
 * and chooses between speaker and earpiece. start opens a loopback AudioStream in PCMU, starts a
 * TCPProxy to the remote host with the stream's port, and then joins the stream to the proxy's UDP
 * port on a background thread. stop releases the audio objects first and then the proxy. Routing
 * follows headset state events and, until the user picks speaker or receiver, the proximity
 * sensor. A static lock serializes start and stop, and _initialized gates the sensor and headset
 * callbacks, which need the audioManager that start creates.
 */
package com.ralbetra.x1.audio;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.rtp.AudioCodec;
import android.net.rtp.AudioGroup;
import android.net.rtp.AudioStream;
import android.net.rtp.RtpStream;
import android.os.Build;
import android.util.Log;

import com.ralbetra.x1.BrowserActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * Audio manager for DCS
 */
public class DcsAudioManager implements
        SensorEventListener, DcsHeadsetService.StateListener,
        AudioManager.OnAudioFocusChangeListener, BrowserActivity.OnMainEvents {
    private final static String LOG_TAG = "DcsAudioManager";
    /**
     * TCP port used when no connect parameter is set; otherwise initTCPProxy uses 443.
     */
    private static final int REMOTE_IP_PORT = 10294;
    private static final int TCP_BUFFER_SIZE = 860; // 860 byte per TCP packet

    private String _remoteIpAddress;
    /**
     * Loopback: the RTP stream and the proxy's UDP side both live on the device, so only the
     * proxy's TCP link leaves it.
     */
    private final String _currentLocalIPAddress = "127.0.0.1";
    /**
     * The proxy's UDP port, which the RTP stream is associated with.
     */
    private int _currentLocalServerUdpPort;
    /**
     * The RTP stream's own local port, handed to the proxy as its UDP peer.
     */
    private int _currentLocalClientUdpPort;

    private final Context _context;
    private AudioManager audioManager;

    /**
     * An empty value selects REMOTE_IP_PORT; any other value selects port 443 and is passed on to
     * the proxy.
     */
    private String connect = "";
    private Boolean _initialized = false;
    /**
     * Null when verbose logging is off; otherwise it is emptied at every start and shared with the
     * proxy.
     */
    private final StringBuffer log;
    private String latestTimingLog = "";

    private Sensor proximitySensor;

    private boolean isAutomaticSpeakerSwitching = true;
    /**
     * -100 marks "no reading yet in this call".
     */
    private float lastProximityValue = -100;
    /**
     * Until two different readings have arrived, sensor events change nothing, so a sensor stuck
     * at one value never flips the output.
     */
    private boolean proximityHasDifferentValues;

    /**
     * Applied only while automatic switching is off.
     */
    private audioDevice selectedOutputAudio = audioDevice.SPEAKER;
    private enum audioDevice { SPEAKER, RECEIVER }

    private boolean isMute = false;


    /**
     * Static, so start and stop are serialized across all instances.
     */
    private static final Object audioLock = new Object();

    private AudioGroup audioGroup;
    private AudioStream audioStream;

    private TCPProxy _proxy;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Errors while stopping are logged rather than thrown so that shutdown goes on.
     */
    @Override
    public void onAppDestroy() {
        ((SensorManager) _context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        try {
            stop();
        } catch (Exception e) {
            Log.e("AppJavascriptInterface", "exception while stopping audio", e);
        }
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(LOG_TAG, "onAudioFocusChange(" + focusChange + ")");
    }

    /**
     * Prevents repeated startBluetoothSco calls and tells clearRtpAudio whether SCO needs
     * stopping.
     */
    private boolean _isBluetoothScoStarted = false;


    public DcsAudioManager(Context context, Boolean isVerboseLoggingEnabled) {
        this._context = context;
        ((BrowserActivity) _context).registerMainEventsListener(this);

        log = isVerboseLoggingEnabled ? new StringBuffer() : null;

        initSensors();
    }


    private void registerHeadsetListener() {
        if (DcsHeadsetService.getSharedInstance() != null) {
            DcsHeadsetService.getSharedInstance().registerStateListener(this);
        }
    }

    private void unregisterHeadsetListener() {
        if (DcsHeadsetService.getSharedInstance() != null) {
            DcsHeadsetService.getSharedInstance().unregisterStateListener(this);
        }
    }

    @Override
    public void onAudioSettingsChanged() {
        // audioManager exists only after start has succeeded, so earlier events are ignored.
        if (!_initialized) return;

        boolean bluetoothHeadsetConnected = DcsHeadsetService.getSharedInstance().isBtHeadsetConnected();
        boolean wiredHeadsetConnected = DcsHeadsetService.getSharedInstance().isHeadsetPlugged();

        if (wiredHeadsetConnected || bluetoothHeadsetConnected) {
            if (audioManager.isSpeakerphoneOn()) audioManager.setSpeakerphoneOn(false);

            if (bluetoothHeadsetConnected) {
                if (!_isBluetoothScoStarted && !audioManager.isBluetoothScoOn()) {
                    audioManager.startBluetoothSco();
                    _isBluetoothScoStarted = true;
                    Log.e(LOG_TAG, "startBluetoothSco");
                }
            } else {
                // wired headset is connected
                audioManager.stopBluetoothSco();
                _isBluetoothScoStarted = false;
                Log.e(LOG_TAG, "stopBluetoothSco settings changed");
            }

            Log.e(LOG_TAG, "C setSpeakerphoneOn false");
        } else {
            audioManager.stopBluetoothSco();
            _isBluetoothScoStarted = false;
            if (proximitySensor != null) {
                // Compares fixed sensor properties, not a live reading. Example: resolution 1 and
                // maximum range 5 give 1 < 3, so output goes to the earpiece.
                final boolean isFarToSensor = proximitySensor.getResolution() < Math.min(proximitySensor.getMaximumRange(), 3);
                if (isFarToSensor) {
                    audioManager.setSpeakerphoneOn(false);
                    Log.e(LOG_TAG, "C setSpeakerphoneOn false");
                } else {
                    audioManager.setSpeakerphoneOn(true);
                    Log.e(LOG_TAG, "C setSpeakerphoneOn true");
                }
            }
        }
    }

    private void initSensors() {
        try {
            SensorManager sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
            // If the sensor service is missing, requireNonNull throws, the exception is logged,
            // and proximitySensor stays null, which skips proximity routing.
            proximitySensor = Objects.requireNonNull(sensorManager).getDefaultSensor(Sensor.TYPE_PROXIMITY);

            if (proximitySensor != null) sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            Log.e(LOG_TAG, "initSensors", e);
        }
    }

    /**
     * Example with maximum range 5: a reading of 0 is near, while 5, the value many sensors report
     * for far, is not.
     */
    private boolean isNearToSensor(float proximity) {
        return proximity < 5 && proximity != proximitySensor.getMaximumRange();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!_initialized || !isAutomaticSpeakerSwitching) return;

        try {
            if (event.sensor == proximitySensor) {

                // The first event of a call only records a baseline.
                if (lastProximityValue == -100) {
                    lastProximityValue = event.values[0];
                } else if (lastProximityValue != event.values[0]) {
                    proximityHasDifferentValues = true;
                }
                if (!proximityHasDifferentValues) return;

                // A connected headset takes priority, so proximity does not reroute audio.
                if ((DcsHeadsetService.getSharedInstance() != null && DcsHeadsetService.getSharedInstance().isBtHeadsetConnected()) || (DcsHeadsetService.getSharedInstance() != null && DcsHeadsetService.getSharedInstance().isHeadsetPlugged())) {
                    return;
                }
                if (isNearToSensor(event.values[0])) {

                    Log.e(LOG_TAG, "setSpeakerphoneOn false");
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    audioManager.setSpeakerphoneOn(true);
                    Log.e(LOG_TAG, "setSpeakerphoneOn true");
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "onSensorChanged", e);
        }
    }


    /**
     * Sets up focus, communication mode, the stored mute state and the RTP group and stream;
     * _initialized becomes true only if the stream was created, and start checks that flag.
     */
    private void initiateRtpAudio() {
        Log.i(LOG_TAG, "initiating RTP audio");
        audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        // Request audio focus for playback
        audioManager.requestAudioFocus(this,
                // Use the voice call stream.
                AudioManager.STREAM_VOICE_CALL,
                // Request transient focus, others may duck.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        audioManager.setMicrophoneMute(isMute);


        // The AudioGroup constructor that takes a Context exists only from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            audioGroup = new AudioGroup(_context);
        else
            audioGroup = new AudioGroup();

        audioGroup.setMode(AudioGroup.MODE_NORMAL);


        try {
            InetAddress addr = InetAddress.getByName(_currentLocalIPAddress);
            audioStream = new AudioStream(addr);
            // A system-chosen port, needed before initTCPProxy runs.
            _currentLocalClientUdpPort = audioStream.getLocalPort();

            audioStream.setCodec(AudioCodec.PCMU);

            audioStream.setMode(RtpStream.MODE_NORMAL);


            // Starting route: earpiece path with any headset, otherwise speaker.
            if (isAutomaticSpeakerSwitching) {
                if (DcsHeadsetService.getSharedInstance() != null && DcsHeadsetService.getSharedInstance().isBtHeadsetConnected()) {
                    audioManager.setSpeakerphoneOn(false);
                } else if (DcsHeadsetService.getSharedInstance() != null && DcsHeadsetService.getSharedInstance().isHeadsetPlugged()) {
                    audioManager.setSpeakerphoneOn(false);
                } else if (!audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(true);
                }
            }


            this._initialized = true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
    }


    /**
     * Runs on its own thread, so the stream may join the group only after start has returned;
     * failures are only logged.
     */
    private void associate(final AudioGroup audioGroup, final AudioStream audioStream, final String ipAddress, final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    audioStream.associate(InetAddress.getByName(ipAddress), port);
                    audioStream.join(audioGroup);
                } catch (UnknownHostException ex) {
                    Log.e(LOG_TAG, ex.getMessage(), ex);
                }
            }
        }).start();
    }

    /**
     * Requires _currentLocalClientUdpPort from initiateRtpAudio; run() executes on the calling
     * thread, and the proxy's UDP port is read right after it returns.
     */
    private void initTCPProxy() {

        // Example: connect "" gives 10294, and any non-empty connect gives 443.
        int tcpPort = connect.equals("") ? REMOTE_IP_PORT : 443;


        _proxy = new TCPProxy(this._remoteIpAddress,
                tcpPort, _currentLocalIPAddress, _currentLocalClientUdpPort, TCP_BUFFER_SIZE, this.connect,
                this.log);

        _proxy.run();

        _currentLocalServerUdpPort = _proxy.getUDPClientPort();
    }

    /**
     * Restores speaker and normal mode, stops SCO if this class started it, and gives up focus;
     * with no audioManager only the headset listener is removed.
     */
    private void clearRtpAudio() {
        unregisterHeadsetListener();
        _currentLocalClientUdpPort = 0;

        if (audioManager != null) {

            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);

            if (_isBluetoothScoStarted) {
                audioManager.stopBluetoothSco();
                _isBluetoothScoStarted = false;
                Log.e(LOG_TAG, "stopBluetoothSco");
            }

            // The group is cleared before the stream is released, because a stream still joined to
            // a group cannot be released.
            if (audioGroup != null) audioGroup.clear();
            audioGroup = null;
            if (audioStream != null) audioStream.release();
            audioStream = null;

            audioManager.abandonAudioFocus(this);
            audioManager = null;
        }
    }

    private void shutDownTCPProxy() {
        if (_proxy != null) {
            _proxy.stop();
            // Kept after the proxy is dropped, so getTimingLog returns the last call's log.
            latestTimingLog = _proxy.getTimingLog();
            _proxy = null;
        }
    }

    private void setAudioOutput() {
        if (isAutomaticSpeakerSwitching) return;

        if (selectedOutputAudio == audioDevice.SPEAKER)
            audioManager.setSpeakerphoneOn(true);
        else audioManager.setSpeakerphoneOn(false);
    }

    /************************************************************************************
     * public method
     ***********************************************************************************/
    public String getTimingLog() {
        return latestTimingLog;
    }


    /**
     * Does nothing while a call is active. The order is fixed: the stream must exist before the
     * proxy gets its port, and the proxy must run before the stream can be associated with the
     * proxy's port.
     */
    public void start(String remoteIpAddress) {
        synchronized (audioLock) {
            if (!_initialized) {
                this._remoteIpAddress = remoteIpAddress;

                if (this.log != null) {
                    this.log.delete(0, this.log.length());
                }
                // Resets the proximity baseline for each call.
                lastProximityValue = -100;
                proximityHasDifferentValues = false;

                initiateRtpAudio();
                if (!_initialized) {
                    // no RTP stream could be made: no call audio to bridge
                    return;
                }

                initTCPProxy();
                associate(audioGroup, audioStream, _currentLocalIPAddress, _currentLocalServerUdpPort);

                this._initialized = true;

                registerHeadsetListener();

                setAudioOutput();
            }
        }
    }

    /**
     * The finally block clears the flags even if cleanup throws, so a later start is not blocked.
     */
    public void stop() {
        synchronized (audioLock) {
            try {
                clearRtpAudio();
                shutDownTCPProxy();
            } finally {
                this._initialized = false;
                _isBluetoothScoStarted = false;
            }
        }
    }

    /**
     * Affects only the next start, which chooses the port and builds the proxy.
     */
    public void setConnectParameter(String connect) {
        this.connect = connect;
    }

    public void setMuted(boolean isMuted) {
        // Stored so that a mute set before start is applied in initiateRtpAudio.
        isMute = isMuted;
        if (audioManager != null) audioManager.setMicrophoneMute(isMuted);
    }

    /**
     * Disables proximity switching until callEnded; the choice is reapplied by setAudioOutput at
     * the next start.
     */
    public void setSpeakerOn() {
        if (audioManager != null) audioManager.setSpeakerphoneOn(true);
        isAutomaticSpeakerSwitching = false;
        selectedOutputAudio = audioDevice.SPEAKER;
    }

    public void setReceiverOn() {
        if (audioManager != null) audioManager.setSpeakerphoneOn(false);
        isAutomaticSpeakerSwitching = false;
        selectedOutputAudio = audioDevice.RECEIVER;
    }

    /**
     * Re-enables automatic switching without changing the current output.
     */
    public void callEnded() {
        isAutomaticSpeakerSwitching = true;
    }


}
