/*
 * A callback that hands over an authentication response as a string.
 */
package com.ralbetra.x1.audio;

public interface AudioBufferCallback {
    void receivedAuthenticationResponse(String response);
}
