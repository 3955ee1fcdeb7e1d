/*
 * Stand-in for the device's RTP audio engine (android.net.rtp), which Robolectric's android-all
 * lacks. The group only holds its streams: no sound is played or recorded.
 */
package android.net.rtp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AudioGroup {
    public static final int MODE_NORMAL = 2;

    private final List<AudioStream> streams = new ArrayList<>();

    public AudioGroup() {
    }

    public AudioGroup(Context context) {
    }

    public void setMode(int mode) {
    }

    synchronized void add(AudioStream stream) {
        streams.add(stream);
    }

    /**
     * Leaves every stream. Each keeps its socket until it is released.
     */
    public synchronized void clear() {
        streams.clear();
    }
}
