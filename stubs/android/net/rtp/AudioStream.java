/*
 * Stand-in for the device's RTP audio engine (android.net.rtp), which Robolectric's android-all
 * lacks. See RtpStream.
 */
package android.net.rtp;

import java.net.InetAddress;
import java.net.SocketException;

public class AudioStream extends RtpStream {
    public AudioStream(InetAddress address) throws SocketException {
        super(address);
    }

    public void setCodec(AudioCodec codec) {
    }

    public void join(AudioGroup group) {
        group.add(this);
    }
}
