/*
 * Receives UDP datagrams on a port the system picks and hands them to a listener in batches. run()
 * opens the socket, records its port for getPort() and starts a background thread that loops on
 * receive. Each datagram is appended to a shared buffer, and every fifth one flushes the buffer to
 * OnMessageReceived. stop() closes the socket, which ends the loop, and clears the socket so run()
 * can start again.
 */
package com.ralbetra.x1.audio;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

class UDPClient{
    private static final String LOG_TAG = "UDPClient";

    // set to stop the receive loop
    private boolean _stop = false;
    private Thread _thread = null;
    private final int MAX_UDP_DATAGRAM_LEN = 172;
    private final int HOW_MANY_BUFFER = 5;
    private final ByteArrayOutputStream _buffered = new ByteArrayOutputStream();
    private int _alreadyBuffered = 0;
    private final OnMessageReceived _messageListener;
    private DatagramSocket _socket;

    private int _currentPort;

    // constructor of the class. OnMessagedReceived listens for the messages received from server
    UDPClient(OnMessageReceived listener) {
        _messageListener = listener;
    }

    /**
     * Starts the receive loop on a new thread and returns it so stop() can interrupt it; the loop
     * shares _socket and _stop with the caller's thread.
     */
    private Thread runInThread() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Log.e(LOG_TAG, "start receive thread, thread id: " + Thread.currentThread().getId());

                try {

                    byte[] lMsg = new byte[MAX_UDP_DATAGRAM_LEN];
                    DatagramPacket dp = null;

                    while (true) {
                        // Closing the socket in stop() is what normally ends the loop: receive
                        // then throws SocketException, caught by the outer handler.
                        if (Thread.currentThread().isInterrupted() && _stop) {
                            break;
                        }

                        dp = new DatagramPacket(lMsg, lMsg.length);
                        try {
                            _socket.receive(dp);
                            byte[] data = dp.getData();

                            // Appends the whole array whatever the datagram's own length, so each
                            // hand-over is 5 × 172 = 860 bytes.
                            _buffered.write(data);
                            _alreadyBuffered++;


                            Log.d(LOG_TAG, "UDP Message: " + Arrays.toString(data));
                            // hand over a batch once enough datagrams are collected
                            if (_alreadyBuffered == HOW_MANY_BUFFER && _messageListener != null) {
                                _messageListener.messageReceived(_buffered.toByteArray());
                                _alreadyBuffered = 0;
                                _buffered.reset();
                            }
                        } catch (SocketTimeoutException to) {
                            // The one-second timeout set in run() lands here, so the loop keeps
                            // going and rechecks its exit condition at least once a second.
                            Log.e(LOG_TAG, "SocketTimeoutException: " + to.toString());
                        }
                    }

                } catch (SocketException e) {
                    Log.e(LOG_TAG, "SocketException: " + e.toString());
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException" + e.toString());
                } finally {
                    if (_socket != null && !_socket.isClosed()) {
                        _socket.close();
                    }

                    _stop = true;
                }

                Log.d(LOG_TAG, "receive stopping ...");
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Callback for batches of received datagrams.
     */
    public interface OnMessageReceived {
        void messageReceived(byte[] message);
    }

    public int getPort()
    {
        return _currentPort;
    }

    /**
     * Does nothing while a socket exists, so repeated calls start at most one receive thread.
     */
    public void run() {
        if (_socket != null) {
            return;
        }

        try {
            _stop = false;
            _socket = new DatagramSocket();

            _socket.setSoTimeout(1000);
            // The no-argument constructor binds to any free port; getPort() exposes it so the
            // sender knows where to send.
            _currentPort = _socket.getLocalPort();

            _thread = runInThread();

        } catch (SocketException e) {
            Log.e(LOG_TAG, "S: Error", e);
        }

    }

    public void stop() {
        _stop = true;

        if (_thread != null) {
            _thread.interrupt();
        }

        if (_socket != null && !_socket.isClosed()) {
            _socket.close();
        }

        _socket = null;
        _thread = null;
    }
}
