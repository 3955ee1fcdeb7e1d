package com.ralbetra.x1.audio;

import android.util.Log;

import com.ralbetra.x1.BytesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Reads a TCP audio stream on a background thread and hands it to the listener in fixed 172-byte
 * packets. A non-empty connect string switches on TLS. That string is also written as the first
 * bytes after connecting, and the server's text reply is then stripped before audio is forwarded.
 */
class TCPClient {
    private static final String LOG_TAG = "TCPClient";
    private static final int PACKET_SIZE = 172;
    private final String _serverIpAddress;
    private final int _serverPort;
    private final int _tcpBufferSize;
    private final String connect;
    private final StringBuffer log;
    private final boolean useTLS;
    /**
     * CR LF CR LF, the blank line that ends the server's text reply.
     */
    private final byte[] toRemove = new byte[]{13, 10, 13, 10};
    private boolean responseRemoved;
    private Socket socket;
    private OnMessageReceived _messageListener;
    private boolean _run = false;
    private OutputStream _bufferOut;
    private InputStream _bufferIn;
    private Thread _thread = null;

    TCPClient(String serverIpAddress, int serverPort, int tcpBufferSize, OnMessageReceived messageListener, String connect, StringBuffer log) {
        super();
        _serverIpAddress = serverIpAddress;
        _serverPort = serverPort;
        _tcpBufferSize = tcpBufferSize;
        _messageListener = messageListener;
        this.useTLS = !connect.equals("");
        // With no connect string, no reply is expected, so the first bytes read are already audio.
        this.responseRemoved = connect.equals(""); // no connect means let's immediately start receiving audio
        this.connect = connect;
        this.log = log;
    }

    /**
     * Dropping the listener in clear() makes the read loop stop forwarding packets, because it
     * checks for a null listener.
     */
    public void stop() {
        _run = false;
        if (_bufferOut != null) {
            try {
                _bufferOut.flush();
            } catch (IOException e) {
                Log.e(LOG_TAG, "C: Stop...");
            }
        }

        if (_thread != null) {
            _thread.interrupt();
        }
        // a blocked read ends only when the socket closes
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "C: Stop...");
            }
        }

        clear();
    }

    private void clear() {
        _messageListener = null;
        _bufferIn = null;
        _bufferOut = null;
        _thread = null;
    }

    /**
     * Returns the first index where all of subArray matches, and -1 if subArray is empty or no
     * match exists.
     */
    private int findArray(byte[] array, byte[] subArray) {
        int largestIndex = array.length - subArray.length;
        if (subArray.length == 0) return -1;
        for (int i = 0; i <= largestIndex; i++) {
            int matched = 0;
            while (matched < subArray.length && subArray[matched] == array[i + matched]) matched++;
            if (matched == subArray.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies only the first secondLength bytes of second. Example: 100 buffered bytes plus a read
     * of 50 give a 150-byte array.
     */
    private byte[] concat(byte[] first, byte[] second, int secondLength) {
        byte[] result = new byte[first.length + secondLength];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, secondLength);
        return result;
    }

    /**
     * Strips the reply only once, and only when the separator is found after index 0 and either
     * the chunk ends within one byte after the separator or the first byte after it is -128, the
     * flag that starts an audio packet.
     * Example: separator at 30 in a 200-byte chunk gives 166 bytes, starting at offset 34. Until
     * that happens, the chunk is returned unchanged and is checked again as more bytes arrive.
     */
    private byte[] removeResponse(byte[] chunk, byte[] toRemove) {
        if (!responseRemoved) {
            int index = findArray(chunk, toRemove);
            if (index > 0 && (chunk.length <= (index + toRemove.length + 1) || chunk[index + toRemove.length] == -128)) {
                byte[] newArray = new byte[chunk.length - (index + toRemove.length)];
                System.arraycopy(chunk, index + toRemove.length, newArray, 0, chunk.length - (index + toRemove.length));
                chunk = newArray;
                this.responseRemoved = true;
            }
        }
        return chunk;
    }

    /**
     * Forwards packet i, bytes i*PACKET_SIZE up to (i+1)*PACKET_SIZE-1. The caller must make sure
     * buf holds at least that many bytes.
     */
    private void sendChunk(byte[] buf, int packetSize, int i) {
        byte[] chunk = new byte[packetSize];
        System.arraycopy(buf, i * packetSize, chunk, 0, packetSize);
        _messageListener.messageReceived(chunk, packetSize);
    }

    private Thread runInThread(String serverIpAddress, int serverPort, int tcpBufferSize, StringBuffer log) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                _run = true;
                try {
                    InetAddress serverAddr = InetAddress.getByName(serverIpAddress);
                    Log.e(LOG_TAG, "C: Connecting...");

                    if (useTLS) {
                        SSLSocketFactory sslsocketfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                        //noinspection SocketOpenedButNotSafelyClosed
                        socket = sslsocketfactory.createSocket(serverAddr, serverPort);
                        // The host string is verified against the TLS session with the default
                        // HTTPS verifier. A mismatch aborts before the connect string is sent.
                        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                        SSLSession session = ((SSLSocket) socket).getSession();
                        if (!hv.verify(serverIpAddress, session))
                            throw new SSLHandshakeException("Found " + session.getPeerPrincipal());
                    } else {
                        //noinspection SocketOpenedButNotSafelyClosed
                        socket = new Socket(serverAddr, serverPort);
                    }


                    try {

                        _bufferIn = socket.getInputStream();
                        _bufferOut =
                                socket.getOutputStream();

                        if (!connect.equals("")) {
                            try {
                                send(connect.getBytes("UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                Log.e(LOG_TAG, "converting connect string failed", e);
                            }

                        }
                        byte[] audio = {};

                        // Starting at -1 makes the first elapsed value large, so the first batch
                        // is forwarded at once.
                        long timeout = -1;

                        // Leaves the loop when the thread is interrupted and _run is false, as
                        // stop() arranges, or at the end of the stream; read errors leave through
                        // the catch below.
                        while (!Thread.currentThread().isInterrupted() || _run) {
                            byte[] readBuffer = new byte[tcpBufferSize];
                            int bytesRead = _bufferIn.read(readBuffer, 0, readBuffer.length);
                            if (bytesRead >= 0) {
                                audio = concat(audio, readBuffer, bytesRead);
                                audio = removeResponse(audio, toRemove);
                            } else {
                                Thread.sleep(20);
                                Log.d(LOG_TAG, "No audio");
                                break;
                            }

                            // forward the buffered audio in whole packets at most every 20 ms
                            long elapsed = System.currentTimeMillis() - timeout;
                            if (elapsed >= 20 && _messageListener != null) {
                                timeout = System.currentTimeMillis();
                                // Example: 400 buffered bytes give 2 packets (344 bytes). The
                                // remaining 56 bytes are kept as the start of the next buffer.
                                int numChunks = audio.length / PACKET_SIZE;

                                Log.d(LOG_TAG, "Sending " + numChunks + " chunks after " + elapsed + " ms");

                                for (int i = 0; i < numChunks; i++) {
                                    sendChunk(audio, PACKET_SIZE, i);
                                }

                                int remainder_length = audio.length - (numChunks * PACKET_SIZE);
                                byte[] remainder = new byte[remainder_length];
                                if (remainder_length > 0) {
                                    System.arraycopy(audio, audio.length - remainder_length, remainder, 0,
                                            remainder_length);
                                }
                                if (remainder.length > 0 && remainder[0] != -128) { // the audio buffer is out of sync with the packets, the packet-starting flag was lost
                                    Log.d(LOG_TAG, "Audio buffer out of sync");
                                }
                                audio = remainder;
                            } else {
                                Log.d(LOG_TAG, "NOT sending " + audio.length + " bytes after " + elapsed + " ms");
                            }
                        }


                    } catch (Exception e) {
                        Log.e(LOG_TAG, "S: Error", e);
                    } finally {
                        //the socket must be closed. It is not possible to reconnect to this socket
                        // after it is closed, which means a new socket instance has to be created.
                        socket.close();
                    }

                } catch (Exception e) {
                    Log.e(LOG_TAG, "C: Error", e);
                } finally {
                    _run = false;
                }
            }
        });
        t.start();
        return t;
    }


    /**
     * Public method for sending the message via OutputStream object.
     */
    public void send(byte[] message) {
        // Ignored until the read thread has set _run. The connect string is sent from that thread
        // after it has set _run.
        if (_run) {
            Log.d(LOG_TAG, "Send: " + BytesUtil.bytesToHex(message));
            if (_bufferOut != null) {
                try {
                    _bufferOut.write(message);
                    _bufferOut.flush();
                } catch (NullPointerException e) {
                    Log.e(LOG_TAG, "C: Error", e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "C: Error", e);
                }
            }
        }
    }

    public void run() {
        if (!_run) {
            _thread = runInThread(_serverIpAddress, _serverPort, _tcpBufferSize, log);
        }
    }

    /**
     * Callback for the audio packets received from the server.
     */
    public interface OnMessageReceived {
        void messageReceived(byte[] message, int length);
    }

}
