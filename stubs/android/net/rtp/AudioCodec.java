/*
 * Stand-in for the device's RTP audio engine (android.net.rtp), which Robolectric's android-all
 * lacks. It carries no codec: the engine would encode and decode with it.
 */
package android.net.rtp;

public class AudioCodec {
    public static final AudioCodec PCMU = new AudioCodec();

    private AudioCodec() {
    }
}
