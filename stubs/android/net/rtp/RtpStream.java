/*
 * Stand-in for the device's RTP audio engine (android.net.rtp), which Robolectric's android-all
 * lacks. The stream owns a real UDP socket bound to a free local port, where the engine would
 * receive the remote side's RTP packets; associate() names where it would send the microphone's.
 */
package android.net.rtp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class RtpStream {
    public static final int MODE_NORMAL = 0;

    private final DatagramSocket socket;
    private int remotePort = -1;

    RtpStream(InetAddress address) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(address, 0));
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public void setMode(int mode) {
    }

    public void associate(InetAddress address, int port) {
        remotePort = port;
    }

    public int getRemotePort() {
        return remotePort;
    }

    /**
     * What the engine would play: the next RTP packet that reached the local port.
     */
    public void receive(DatagramPacket packet) throws java.io.IOException {
        socket.receive(packet);
    }

    public void release() {
        socket.close();
    }
}
