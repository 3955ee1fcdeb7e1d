/*
 * Drives the app's audio features through the web app's bridge under Robolectric and checks the
 * results on real sockets, the audio manager and the media player. Two tests play the door station
 * as a local TCP server, one in plain text and one over TLS with a request sent first, and check
 * that packets pass both ways between it and the RTP stream the bridge opens. The routing test
 * feeds proximity readings, wired and Bluetooth headset broadcasts and user choices into one
 * running call, reading speaker, mute and SCO state after each. The ringing test follows the
 * ringtone player through dismissal, an answered call, a hang-up and a switched-off ring tone.
 * Each test starts the app through TestApp.start, and private fields are reached by reflection
 * where the code offers no getter.
 */
package com.ralbetra.x1.audio;

import static com.ralbetra.x1.TestApp.awaitUrl;
import static com.ralbetra.x1.TestApp.bridge;
import static com.ralbetra.x1.TestApp.idle;
import static com.ralbetra.x1.TestApp.lastUrl;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.rtp.AudioStream;

import com.ralbetra.x1.AppJavascriptInterface;
import com.ralbetra.x1.ApplicationLoader;
import com.ralbetra.x1.BrowserActivity;
import com.ralbetra.x1.NotificationDismissedReceiver;
import com.ralbetra.x1.RingtoneSoundHandler;
import com.ralbetra.x1.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /** An RTP packet of PCMU audio as the door station sends it: flag byte -128, then type 0. */
    private static byte[] packet(int fill) {
        // 172 bytes is a 12-byte RTP header plus 160 payload bytes; every byte starts as the fill
        // value, so packets built with different fills differ in all but the header bytes.
        byte[] packet = new byte[172];
        Arrays.fill(packet, (byte) fill);
        // 0x80 is RTP version 2 with no padding, extension or contributing sources; a zero second
        // byte leaves the marker clear and sets payload type 0, which is PCMU.
        packet[0] = (byte) 0x80;
        packet[1] = 0;
        return packet;
    }

    /**
     * Lets one write carry a whole packet plus part of the next, so the app sees a packet boundary
     * fall inside a single read.
     */
    private static byte[] join(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    private static AudioStream stream(BrowserActivity activity) {
        // Both names must match the private fields of the bridge and of its audio manager, or the
        // reflective lookup throws instead of returning the stream.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(bridge(activity), "dcsAudioManager"), "audioStream");
    }

    private static byte[] played(AudioStream stream) throws Exception {
        // A 1024-byte buffer is ample for one 172-byte packet; copying only getLength() bytes lets
        // the result compare equal to packet(n).
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        stream.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Test
    public void audioBridgedBetweenDoorStationAndRtpStream() throws Exception {
        BrowserActivity activity = TestApp.start();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (ServerSocket station = new ServerSocket(10294, 1, local);
             DatagramSocket microphone = new DatagramSocket()) {
            bridge(activity).startAudio("127.0.0.1", "");
            // Waits for the app's connection before looking up its stream.
            Socket socket = station.accept();
            AudioStream stream = stream(activity);
            OutputStream out = socket.getOutputStream();
            // one packet and a part: the part is kept until the rest arrives
            out.write(join(packet(1), Arrays.copyOf(packet(2), 100)));
            // 172 + 100 = 272 bytes go out first; the pause keeps the last 72 bytes of packet(2)
            // out of the same read, so the app must hold the 100-byte part and join it with the
            // rest.
            TestApp.sleep(100);
            out.write(Arrays.copyOfRange(packet(2), 100, 172));
            // Both packets come out whole and in order, the second only after its 72-byte tail
            // arrived.
            assertArrayEquals(packet(1), played(stream));
            assertArrayEquals(packet(2), played(stream));

            // the microphone's datagrams go to the door station in batches of five
            for (int i = 1; i <= 5; i++) {
                // Before the fifth datagram the test waits 200 ms and finds nothing at the
                // station, proving the first four are held back rather than sent one by one.
                if (i == 5) {
                    TestApp.sleep(200);
                    assertEquals(0, socket.getInputStream().available());
                }
                // Fills 11 to 15 mark each datagram, so the batch can be checked for order below.
                microphone.send(new DatagramPacket(packet(10 + i), 172, local, stream.getRemotePort()));
            }
            // Five packets of 172 bytes make 860; packet(11) must occupy bytes 0 to 171 and
            // packet(15) bytes 688 to 859, and since startAudio got an empty second argument no
            // other bytes come first.
            byte[] batch = socket.getInputStream().readNBytes(860);
            assertArrayEquals(packet(11), Arrays.copyOf(batch, 172));
            assertArrayEquals(packet(15), Arrays.copyOfRange(batch, 688, 860));

            // the proxy notes a packet's time just after handing it on
            TestApp.sleep(200);
            // the door station hangs up: the app closes its side too
            socket.shutdownOutput();
            // With a 5 s read timeout a missing close fails the test instead of blocking it
            // forever.
            socket.setSoTimeout(5000);
            // -1 is end of stream, so the app shut its side after the station shut output.
            assertEquals(-1, socket.getInputStream().read());
            bridge(activity).stopAudio();
            // The log must list exactly two receive times, one per played packet, and five send
            // times, one per microphone datagram; the pattern checks only counts and digits, not
            // the values.
            assertTrue(awaitUrl(activity, "sendLog(").matches("javascript: window\\.Gira\\.MobileDcs\\.Connection\\.nativeCallbacks\\.sendLog\\("
                    + "\\{\"audio-receive-times\": \\[\\d+,\\d+],\"audio-send-times\": \\[\\d+,\\d+,\\d+,\\d+,\\d+]}\\)"));
        }
    }

    @Test
    public void tlsSendsConnectFirstAndStripsReply() throws Exception {
        // Android checks the host name against the certificate; the JVM's default refuses all.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            // Accepts a host only if it equals a subject alternative name of the leaf certificate;
            // index 1 of each entry holds the name's value.
            try {
                for (List<?> name : ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames()) {
                    if (host.equals(name.get(1))) {
                        return true;
                    }
                }
            } catch (Exception ignored) {
            }
            // Any exception, such as a certificate with no alternative names making the loop
            // iterate over null, ends up here and rejects the host.
            return false;
        });
        BrowserActivity activity = TestApp.start();
        // Request line and blank line the app must write on the TLS connection before any audio.
        String connect = "CONNECT door-7\r\n\r\n";
        try (ServerSocket server = TestApp.tls().getServerSocketFactory().createServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
            bridge(activity).startAudio("www.sda.test", connect);
            Socket socket = server.accept();
            // The very first bytes the server reads are the full CONNECT text, checked by length.
            assertEquals(connect, new String(socket.getInputStream().readNBytes(connect.length())));
            // The reply headers and a packet arrive in one write; only packet(3) may reach the
            // stream, so the app must drop everything up to and including the first blank line.
            socket.getOutputStream().write(join("HTTP/1.1 200 OK\r\nServer: door\r\n\r\n".getBytes(), packet(3)));
            assertArrayEquals(packet(3), played(stream(activity)));
            bridge(activity).stopAudio();
        }
    }

    /** Counts the requests to connect a Bluetooth headset's audio. */
    @Implements(AudioManager.class)
    public static class ScoCountingAudioManager extends ShadowAudioManager {
        /**
         * Static so the count is shared by every shadow instance; it is never reset, and only this
         * test installs the shadow.
         */
        static int scoStarts;

        @Implementation
        protected void startBluetoothSco() {
            // Replaces the shadow's own startBluetoothSco, so the only effect is the count.
            scoStarts++;
        }
    }

    @Test
    @Config(shadows = ScoCountingAudioManager.class)
    public void routingFollowsUserHeadsetAndProximity() {
        Context context = ApplicationLoader.applicationContext;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // Maximum range 5 and resolution 5 give a two-state sensor: a reading of 5 means far and 0
        // means near.
        shadowOf(proximity).setMaximumRange(5);
        ReflectionHelpers.setField(proximity, "mResolution", 5f); // a near/far sensor, as most are
        shadowOf(sensors).addSensor(proximity);
        // Bluetooth is off: no headset can be connected
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Runs the headset service through create and one start command so its handling is live
        // before the activity starts.
        Robolectric.buildService(DcsHeadsetService.class).create().startCommand(0, 1);
        BrowserActivity activity = TestApp.start();
        AppJavascriptInterface bridge = bridge(activity);

        // Mute is chosen before audio starts and must still hold once it has started.
        bridge.setMuted(true);
        bridge.startAudio("127.0.0.1", "");
        assertTrue(audio.isMicrophoneMute());
        // With no headset, the call starts on the loudspeaker.
        assertTrue(audio.isSpeakerphoneOn());
        // A far reading then a near one; near switches the loudspeaker off.
        for (float distance : new float[]{5, 0}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{distance}).build());
        }
        assertFalse(audio.isSpeakerphoneOn());

        // A wired headset is plugged in (state 1); after that, a far reading does not bring the
        // loudspeaker back.
        context.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
        idle();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5}).build());
        assertFalse(audio.isSpeakerphoneOn());

        // An explicit speaker choice turns the loudspeaker on despite the headset.
        bridge.setSpeakerOn();
        assertTrue(audio.isSpeakerphoneOn());
        bridge.setReceiverOn();
        // With the receiver chosen and the headset still plugged, a far reading leaves the
        // loudspeaker off.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5}).build());
        assertFalse(audio.isSpeakerphoneOn());
        bridge.setMuted(false);
        assertFalse(audio.isMicrophoneMute());

        // Unplugging the headset (state 0) and then callEnded lets a far reading turn the
        // loudspeaker on again.
        context.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0));
        idle();
        bridge.callEnded();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5}).build());
        assertTrue(audio.isSpeakerphoneOn());

        // a Bluetooth headset that drops out and comes back gets the call's audio again
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Connected, dropped, connected again: the asserted total of 2 means each connect starts
        // SCO once and the earlier steps, with Bluetooth off, started none.
        for (int state : new int[]{BluetoothHeadset.STATE_CONNECTED, BluetoothHeadset.STATE_DISCONNECTED, BluetoothHeadset.STATE_CONNECTED}) {
            // The adapter's profile state is set before each broadcast so a check of the adapter
            // during the broadcast agrees with it.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, state);
            context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, state));
            idle();
        }
        assertEquals(2, ScoCountingAudioManager.scoStarts);
        bridge.stopAudio();
    }

    @Test
    public void ringingUntilAnsweredEndedOrDismissed() {
        BrowserActivity activity = TestApp.start();
        AppJavascriptInterface bridge = bridge(activity);
        // The chosen tone is stored and read back through a callback that carries its id.
        bridge.selectRingTone("2");
        bridge.getSelectedRingTone();
        assertEquals("javascript:window.Gira.MobileDcs.NativeApi.onSelectedRingTone(2)", lastUrl(activity));

        // Registers a 1000 ms default ringtone with delay 0 so Robolectric's media player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        RingtoneSoundHandler ringing = ApplicationLoader.getRingtoneSoundHandler();
        ringing.initiateRinging();
        MediaPlayer player = ReflectionHelpers.getField(ringing, "mediaPlayer");
        // Ringing plays the tone looped.
        assertTrue(player.isPlaying() && player.isLooping());
        // Dismissing notification 1 silences the ringing by volume while the player stays.
        activity.sendBroadcast(new Intent(activity, NotificationDismissedReceiver.class).putExtra("com.my.app.notificationId", 1));
        idle();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);

        // Starting call audio releases the ringtone player, leaving the field null.
        bridge.startAudio("127.0.0.1", "");
        idle();
        assertNull(ReflectionHelpers.getField(ringing, "mediaPlayer"));
        // A ring started while audio is running is gone after callEnded.
        ringing.initiateRinging();
        bridge.callEnded();
        idle();
        assertNull(ReflectionHelpers.getField(ringing, "mediaPlayer"));

        // With the ring tone switched off, initiateRinging creates no player at all.
        bridge.setRingToneState(false);
        idle();
        ringing.initiateRinging();
        assertNull(ReflectionHelpers.getField(ringing, "mediaPlayer"));
        bridge.stopAudio();
    }
}
