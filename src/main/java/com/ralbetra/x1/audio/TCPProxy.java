/*
 * Bridges a TCP audio server and local UDP endpoints for one call: packets read from the server by
 * a TCPClient are logged and handed to a UDPServer, while data received by a UDPClient is written
 * back to the server. run() resets the timing lists and starts the three components, and stop()
 * shuts them down and drops them. Both callbacks record when whole packets pass through, measured
 * from the first such event, and getTimingLog() reports the two lists as JSON. The log buffer,
 * when not null, is shared with the TCP client and gets one line per packet received from the
 * server.
 */
package com.ralbetra.x1.audio;

import android.util.Log;

import com.ralbetra.x1.BytesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class TCPProxy {
    private static final String LOG_TAG = "TCPProxy";
    /**
     * Milliseconds since the call's first timed event, one entry per whole 172-byte packet written
     * to the server; cleared by run().
     */
    private final List<Long> sendTimes = new ArrayList<>();
    /**
     * Same time base, one entry per packet handed to the local UDP server.
     */
    private final List<Long> receiveTimes = new ArrayList<>();
    private final String _serverIpAddress;
    private final int _serverPort;
    private final String _localUDPAddress;
    private final int _localUDPPort;
    private final int _tcpBufferSize;
    private final String connect;
    private final StringBuffer log;
    private TCPClient _tcpClient;
    private UDPClient _udpClient;
    private UDPServer _udpServer;
    /**
     * Set to -1 by run() to mean not yet started; the first timed event fixes it.
     */
    private long msOfStartOfCall;
    /**
     * Time of the previous packet from the server, starting at construction; run() does not reset
     * it, so the first delay of a later call counts from the last packet of the earlier one.
     */
    private long lastTime;

    TCPProxy(String serverIpAddress,
             int serverPort,
             String localUDPAddress,
             int localUDPPort,
             int tcpBufferSize,
             String connect,
             StringBuffer log) {
        super();
        _serverIpAddress = serverIpAddress;
        _serverPort = serverPort;
        _localUDPAddress = localUDPAddress;
        _localUDPPort = localUDPPort;
        _tcpBufferSize = tcpBufferSize;
        this.connect = connect;
        this.lastTime = System.currentTimeMillis();
        this.log = log;
    }

    /**
     * Example: a first event at wall time 1000 ms records 0, and one at 1020 ms records 20.
     */
    private long getMsSinceStartOfCall() {
        if (msOfStartOfCall == -1) {
            msOfStartOfCall = System.currentTimeMillis();
        }
        return System.currentTimeMillis() - msOfStartOfCall;
    }

    // dissect message: sequence number, timestamp and audio part
    private static String[] dissectRtp(byte[] message) {
        // Works on hex character positions: characters 4 to 7 give the sequence and 8 to 15 the
        // timestamp, both parsed as base 16, and characters from 24 up to 344, twice the 172-byte
        // packet size, are the audio. A shorter hex string throws StringIndexOutOfBoundsException.
        String hex = BytesUtil.bytesToHex(message);
        Long sequence = Long.parseLong(hex.substring(1 * 4, 2 * 4), 16);
        Long timestamp = Long.parseLong(hex.substring(2 * 4, 4 * 4), 16);
        String audio = hex.substring(6 * 4, 172 * 2);
        return new String[]{
                sequence.toString(),
                timestamp.toString(),
                audio
        };
    }

    private static String createLogLine(long timeDelta, long messageLength, byte[] message) {
        String[] contents = dissectRtp(message);
        String sequence = contents[0];
        String timestamp = contents[1];

        return "TCP Message: Delay: " + timeDelta + " Length: " + messageLength + " Sequence: " + sequence + " Timestamp: " + timestamp;
    }

    private void runTCPClient() {
        _tcpClient = new TCPClient(_serverIpAddress, _serverPort, _tcpBufferSize, new TCPClient.OnMessageReceived() {
            @Override
            public void messageReceived(byte[] message, int length) {
                // Delay since the previous packet from the server, used only for the log line.
                long timeDelta = System.currentTimeMillis() - lastTime;
                String messageText = createLogLine(timeDelta, length, message);

                if (log != null) {
                    log.append(messageText).append("\r\n");
                }
                Log.d(LOG_TAG, messageText);

                lastTime = System.currentTimeMillis();
                // The field is read once so the null check and the send use the same reference if
                // stop() clears it in between; packets arriving before runUDPServer() has run are
                // logged but neither forwarded nor timed.
                UDPServer udpServer = _udpServer;
                if (udpServer != null) {
                    udpServer.send(message, length);
                    receiveTimes.add(getMsSinceStartOfCall());
                }
            }

        }, connect, log);
        _tcpClient.run();
    }

    private void stopTCPClient() {
        if (_tcpClient != null) {
            _tcpClient.stop();
            _tcpClient = null;
        }
    }

    private void runUDPServer() {
        _udpServer = new UDPServer(_localUDPAddress, _localUDPPort);
        _udpServer.run();
    }

    private void stopUDPServer() {
        if (_udpServer != null) {
            _udpServer.stop();
            _udpServer = null;
        }
    }

    private void runUDPClient() {
        _udpClient = new UDPClient(new UDPClient.OnMessageReceived() {
            @Override
            public void messageReceived(byte[] message) {
                Log.e(LOG_TAG, "Send: " + Arrays.toString(message));

                // Read once for the same reason as in the TCP callback. numPackets counts whole
                // 172-byte packets: a 400-byte message adds two send times, and its 56 leftover
                // bytes add none.
                TCPClient tcpClient = _tcpClient;
                if (tcpClient != null) {
                    tcpClient.send(message);
                    int numPackets = message.length / 172;
                    for (int i = 0; i < numPackets; i++) {
                        sendTimes.add(getMsSinceStartOfCall());
                    }
                }
            }
        });
        _udpClient.run();
    }

    private void stopUDPClient() {
        if (_udpClient != null) {
            _udpClient.stop();
            _udpClient = null;
        }
    }

    public int getUDPClientPort() {
        // Usable only between run() and stop(); otherwise _udpClient is null and this throws
        // NullPointerException.
        return _udpClient.getPort();
    }

    public void run() {
        // Clearing the timing state first gives each call an empty log; the TCP client starts
        // first, then the UDP client, and the UDP server last.
        msOfStartOfCall = -1;
        sendTimes.clear();
        receiveTimes.clear();
        runTCPClient();
        runUDPClient();
        runUDPServer();
    }

    public void stop() {
        // Each component is stopped and its field set to null, so a later run() builds fresh ones.
        stopTCPClient();
        stopUDPClient();
        stopUDPServer();
    }

    private String getStringFromArray(List<Long> times) {
        if (times.isEmpty()) {
            return "";
        }
        StringBuilder ret = new StringBuilder();
        for (Long time : times) {
            ret.append(time).append(",");
        }
        // Drops the trailing comma: times 0 and 20 give "0,20", and an empty list has already
        // returned "".
        return ret.toString().substring(0, ret.toString().length() - 1);
    }

    /**
     * Builds the JSON by hand, for example {"audio-receive-times": [0,20],"audio-send-times": []}.
     */
    public String getTimingLog() {
        return "{" +
                "\"audio-receive-times\": [" + getStringFromArray(receiveTimes) + "]," +
                "\"audio-send-times\": [" + getStringFromArray(sendTimes) + "]" +
                "}";
    }

}
