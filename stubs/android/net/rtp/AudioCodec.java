/*
 * Stand-in for the device's RTP audio engine (android.net.rtp), which Robolectric's android-all
 * lacks. It carries no codec: a codec is only a name and an RTP payload type here.
 */
package android.net.rtp;

public class AudioCodec {
    public static final AudioCodec PCMU = new AudioCodec(0, "PCMU/8000");

    public final int type;
    public final String rtpmap;

    private AudioCodec(int type, String rtpmap) {
        this.type = type;
        this.rtpmap = rtpmap;
    }
}
