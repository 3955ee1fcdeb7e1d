/*
 * Finds devices on the local network by SSDP and reports their IPv4 addresses to a WebView page;
 * it also forwards a key-validation request to a web API. xonedetect multicasts an M-SEARCH and
 * then loops on receive. Each reply is flattened to one line and filtered by its ST header, and
 * its LOCATION URL is fetched so isVisuDevice can judge the description XML. The loop posts the
 * address of each matching reply to the page's JavaScript until stopDetecting sets a volatile flag
 * that the loop checks between receives. validateAKey POSTs JSON and hands the raw response, or
 * null on failure, to a page callback; both network methods block and reach the page through
 * webView.post on the UI thread.
 */
package com.ralbetra.x1;

import android.os.NetworkOnMainThreadException;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LookupMechanism extends AppCompatActivity {
    /**
     * SSDP search sent to the multicast group; MX 3 lets devices delay their reply up to 3 s, and
     * ST limits replies to the one device type that isGiraDevice later checks for.
     */
    private static final String DISCOVER_MESSAGE =
            "M-SEARCH * HTTP/1.1\r\n" +
            "HOST: 239.255.255.250:1900\r\n" +
            "MAN: \"ssdp:discover\"\r\n" +
            "MX: 3\r\n" +
            "ST: urn:gira-de:device:Device:1\r\n" +
            "\r\n";
    /**
     * Volatile so a stopDetecting call from another thread is seen by the receive loop.
     */
    private volatile Boolean stopReceiving = false;

    /**
     * Dotted IPv4 with each octet limited to 0–255; it has no capture group, so getIpAddress reads
     * group() rather than group(1).
     */
    private static final String IP_ADDRESS_PATTERN =
            "(?:" +
                    "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

    /**
     * Takes effect only once the pending receive returns or times out, so detection may go on for
     * up to 10 s.
     */
    public void stopDetecting() {
        stopReceiving = true;
    }

    /**
     * Every pattern passed here must have a capture group; DOTALL lets .*? span the '\r'
     * separators that getAdditionalData puts between lines.
     */
    private static String find(final String pattern, final String text) {
        final Matcher matcher = Pattern.compile(pattern, Pattern.DOTALL).matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Example: capabilities "Visu,Diag" gives true, and "Diag" alone gives false; with no
     * capabilities element the decision falls to the model number.
     */
    public static boolean isVisuDevice(String xml) {
        String capabilities = find("<capabilities>(.*?)</capabilities>", xml);
        if (capabilities.isEmpty()) {
            return isX1(xml);
        }
        Pattern pattern = Pattern.compile(".*\\bVisu\\b.*");
        return pattern.matcher(capabilities).matches();
    }

    /**
     * True only when a modelNumber element exists and contains the fixed model code.
     */
    private static boolean isX1(String xml) {
        String modelNumber = find("<modelNumber>(.*?)</modelNumber>", xml);
        if (modelNumber.isEmpty()) {
            return false;
        }
        return modelNumber.contains("GIGSRVKX02");
    }

    /**
     * Downloads the description document with the lines joined by '\r'; any failure, such as a
     * malformed URL, an HTTP error status or a read error, yields false.
     */
    private boolean getAdditionalData(String url) {
        HttpURLConnection urlConnection = null;
        try {
            URL urlObject = new URL(url);

            urlConnection = (HttpURLConnection) urlObject.openConnection();
            urlConnection.setRequestMethod("GET");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder theStringBuilder = new StringBuilder();
            String line;

            while((line = bufferedReader.readLine()) != null) {
                theStringBuilder.append(line);
                theStringBuilder.append('\r');
            }

            bufferedReader.close();
            return isVisuDevice(theStringBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return false;
    }

    private String getLocation(String device) {
        return find("LOCATION: (.*?) ", device);
    }

    private String getIpAddress(String input) {
        String location = getLocation(input);
        // here will be pattern compiled every time ... !!!
        Pattern pattern = Pattern.compile(IP_ADDRESS_PATTERN);
        Matcher matcher = pattern.matcher(location);
        if(matcher.find()) {
            return matcher.group();
        }
        return "0.0.0.0";
    }

    private boolean isGiraDevice(String input) {
        return input.contains("ST: urn:gira-de:device:Device:1");
    }

    /**
     * The description fetch is synchronous, so every matching reply holds up the receive loop for
     * one HTTP request.
     */
    private boolean checkIsX1(String input) {
        if (isGiraDevice(input)) {
            String location = getLocation(input);
            if(!location.isEmpty()) {
                return getAdditionalData(location.trim());
            }
        }
        return false;
    }

    /**
     * Blocks until stopDetecting is called, so it must run off the main thread; on the main thread
     * the send throws NetworkOnMainThreadException, which is caught, and the method returns.
     */
    public void xonedetect(final WebView webView) {
        int port = 1900;
        MulticastSocket multicastSocket = null;

        try {
            // Reset first so that a stop from an earlier search does not end this one at once.
            stopReceiving = false;
            // Replies longer than 1024 bytes are cut to fit this buffer.
            byte[] recBuf = new byte[1024];
            DatagramPacket recPack = new DatagramPacket(recBuf, recBuf.length);
            multicastSocket = new MulticastSocket();
            InetAddress multicastGroup = InetAddress.getByName("239.255.255.250");
            multicastSocket.joinGroup(multicastGroup);

            byte[] buf = DISCOVER_MESSAGE.getBytes();

            DatagramPacket msPack = new DatagramPacket(
                    buf, buf.length, InetAddress.getByName("239.255.255.250"), port);

            // Send multicast packet
            multicastSocket.setBroadcast(true);
            multicastSocket.setSoTimeout(10000);
            multicastSocket.send(msPack);

            long lastSearchTime = System.currentTimeMillis();

            while(!stopReceiving) {
                if(System.currentTimeMillis() - lastSearchTime > 10000) {
                    multicastSocket.send(msPack);
                    lastSearchTime = System.currentTimeMillis();
                }
                try {
                    multicastSocket.receive(recPack);
                } catch (SocketTimeoutException ste) {
                    multicastSocket.send(msPack);
                    lastSearchTime = System.currentTimeMillis();
                    continue;
                }
                // CRLFs become spaces so all headers form one line for the find patterns.
                String pack = new String(recPack.getData(),0,recPack.getLength()).replaceAll("\r\n", " ");
                if(checkIsX1(pack)) {
                    // A device answers every resent search, so the page may be told the same
                    // address many times.
                    String ipAddress = getIpAddress(pack);
                    // loadUrl must run on the UI thread, hence the post from this worker thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:window.Gira.OS.MSearchResult('" + ipAddress + "')");
                        }
                    });
                }
            }
        } catch (IOException | NetworkOnMainThreadException e) {
            e.printStackTrace();
        } finally {
            if (multicastSocket != null) {
                multicastSocket.close();
            }
        }
    }

    /**
     * Blocks on the network and so must run off the main thread.
     */
    public void validateAKey(final WebView webView, String jsonPayload, String domain) {
        HttpURLConnection urlConnection = null;

        try {
            // The domain goes into the host name as given.
            URL urlObject = new URL("https://www." + domain + "/api/sda-client/validate_akey");

            urlConnection = (HttpURLConnection) urlObject.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());

            // Written in the platform default charset, which is UTF-8 on Android.
            wr.write(jsonPayload);
            wr.flush();

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;

            while((line = bufferedReader.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }

            bufferedReader.close();

            // send callback to JS via webview
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The body is inserted unquoted, so the page gets a value only if the response
                    // is a valid JavaScript expression such as JSON; the '\r' separators count as
                    // whitespace.
                    webView.loadUrl("javascript:window.Gira.OS.receiveSdaValidation(" + response + ")");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // the page hears of the failure as a null answer
            webView.post(() -> webView.loadUrl("javascript:window.Gira.OS.receiveSdaValidation(null)"));
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
