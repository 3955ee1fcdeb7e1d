/*
 * Converts between byte arrays and upper-case hex text, and copies one stream into another.
 */
package com.ralbetra.x1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BytesUtil {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Example: {0x01, 0xAB} gives "01AB". A null array gives "", since scanned devices may carry no
     * manufacturer data.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The high nibble comes first. For 0xAB, & 0xFF gives 171, which stops sign extension
            // of the negative byte, and >>> 4 gives 10, which is 'A'.
            hex[i * 2] = HEX_DIGITS[(bytes[i] & 0xFF) >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Example: "01ab" gives {0x01, 0xAB}.
     */
    public static byte[] hexStringToByteArray(String hex) {
        // Two characters make one byte, so with an odd length the last character is ignored.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4)
                    + Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return bytes;
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in chunks of up to 1024 bytes until read returns -1; neither stream is closed
        // here.
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }
}
