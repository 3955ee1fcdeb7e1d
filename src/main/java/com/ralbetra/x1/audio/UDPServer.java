/*
 * Sends UDP datagrams to one fixed host and port given at construction. run() resolves the host
 * name and opens a socket on a free local port. send() does nothing before that and after stop(),
 * which closes the socket so a later run() can open a new one.
 */
package com.ralbetra.x1.audio;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

class UDPServer{
    private static final String LOG_TAG = "UDPServer";
    private final String _udpClientAddress;
    private final int _udpClientPort;
    private DatagramSocket _socket = null;
    private InetAddress _clientAddress;

    UDPServer(String address, int port) {
        _udpClientPort = port;
        _udpClientAddress = address;
    }

    public void send(byte[] message, int length) {
        if (_socket != null) {
            try {
                Log.e(LOG_TAG, "Send: " + Arrays.toString(message));

                // Only the first length bytes of message go out, to the address resolved in run().
                DatagramPacket dp = new DatagramPacket(message, length, this._clientAddress, _udpClientPort);
                _socket.send(dp);
            } catch (IOException ignored) {
                Log.e(LOG_TAG, "IOException");
            }
        }
    }

    public void run() {

        if (_socket != null) {
            return;
        }
        try
        {
            this._clientAddress = InetAddress.getByName(_udpClientAddress);
            // Opened after name resolution, so an unknown host leaves _socket null and send() does
            // nothing.
            this._socket = new DatagramSocket();
        }catch (UnknownHostException unknown)
        {
            Log.e(LOG_TAG, "UnknownHostException");
        }catch (SocketException ignored)
        {
            Log.e(LOG_TAG, "SocketException");
        }

    }

    public void stop() {

        // The socket is set back to null, so a later run() creates a new one.
        if (_socket != null && !_socket.isClosed()) {
            _socket.close();
        }
        _socket = null;
    }
}
