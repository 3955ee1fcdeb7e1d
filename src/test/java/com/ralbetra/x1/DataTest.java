/*
 * Robolectric tests of the bridge's data calls: encrypted strings, deleting and downloading
 * missed-call images, sharing and serving those images through content providers, HTTP POST
 * answers handed to a named JavaScript callback, akey validation over HTTPS, and the check that
 * picks visualisation devices from an XML description. Requests go to local HttpServer instances
 * from TestApp, and results are read from the URLs loaded into the web view.
 */
package com.ralbetra.x1;

import static com.ralbetra.x1.TestApp.answer;
import static com.ralbetra.x1.TestApp.awaitUrl;
import static com.ralbetra.x1.TestApp.bridge;
import static com.ralbetra.x1.TestApp.lastUrl;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import devicekeystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * Five bytes starting with FF D8, the JPEG start marker; the content checks compare these
     * bytes exactly.
     */
    private static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};

    @Test
    public void secureStringsEncryptedInKeyStore() {
        // Registers the keystore provider that the encryption code needs when running under
        // Robolectric.
        Security.addProvider(new AndroidKeyStoreProvider());
        BrowserActivity activity = TestApp.start();
        assertTrue(bridge(activity).saveSecureString("akey", "secret-value"));
        assertEquals("secret-value", bridge(activity).getSecureString("akey"));
        // A key that was never saved gives null, not an exception.
        assertNull(bridge(activity).getSecureString("never-saved"));
        String stored = activity.getSharedPreferences("SecureStrings", Context.MODE_PRIVATE).getString("akey", "");
        // The stored preference holds the encoded IV and cipher text, never the plain value.
        assertFalse(stored.contains("secret-value"));
    }

    @Test
    public void deleteReportsNamesNotDeleted() throws Exception {
        BrowserActivity activity = TestApp.start();
        File folder = new File(activity.getExternalFilesDir(null), "callImages");
        File image = new File(folder, "a.jpg");
        // b.jpg is made a folder with content, so deleting it fails, while missing.jpg does not
        // exist at all.
        File busy = new File(folder, "b.jpg/inside");
        busy.mkdirs();
        Files.write(image.toPath(), IMAGE);
        bridge(activity).deleteMissedCallImages(new String[]{"a.jpg", "b.jpg", "missing.jpg"});
        // Only b.jpg is reported back, so a file that was absent does not count as not deleted.
        assertEquals("javascript:window.Gira.MobileDcs.NativeApi.onDeleteMissedCallImages(['b.jpg'])", lastUrl(activity));
        assertFalse(image.exists());
    }

    @Test
    public void downloadedImagesStoredSharedAndServed() throws Exception {
        BrowserActivity activity = TestApp.start();
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = TestApp.server(false, exchange -> {
            // The request body for id 3 gets a 500 answer; ids 1 and 2 get the image.
            boolean fails = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("\"id\":3");
            answer(fails ? 500 : 200, IMAGE, requests).handle(exchange);
        });
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/attachments";
            bridge(activity).downloadDcsAttachments(new String[]{"{\"id\":1}", "{\"id\":3}", "{\"id\":2}"}, url);
            // Only the downloads that succeeded are reported, in request order: 1 and 2, without
            // 3.
            assertEquals("javascript:window.Gira.MobileDcs.NativeApi.onDcsAttachementWasDownloaded(['1','2'])",
                    awaitUrl(activity, "onDcsAttachementWasDownloaded"));
        } finally {
            server.stop(0);
        }
        File stored = new File(activity.getExternalFilesDir(null), "callImages/dcs-missed-call-1.jpg");
        assertArrayEquals(IMAGE, Files.readAllBytes(stored.toPath()));
        // No file is written for the failed download.
        assertFalse(new File(stored.getParentFile(), "dcs-missed-call-3.jpg").exists());

        bridge(activity).shareMissedCallImage("dcs-missed-call-1.jpg");
        // Sharing opens a chooser that wraps a send intent whose stream is a content URI for the
        // stored file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("gira.mobileDcs.fileprovider", shared.getAuthority());
        // Reading that URI must return the image bytes unchanged.
        try (InputStream in = activity.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(IMAGE, in.readAllBytes());
        }

        // A second provider serves the same file by its path under callImages, with the JPEG type.
        Uri image = Uri.parse("content://gira.mobileDcs.provider.images/callImages/dcs-missed-call-1.jpg");
        assertEquals("image/jpeg", activity.getContentResolver().getType(image));
        try (InputStream in = activity.getContentResolver().openInputStream(image)) {
            assertArrayEquals(IMAGE, in.readAllBytes());
        }
    }

    @Test
    public void postAnswerHandedToNamedCallbackQuoted() throws Exception {
        BrowserActivity activity = TestApp.start();
        List<String> requests = new ArrayList<>();
        HttpServer server = TestApp.server(false, answer(200, "{\"ok\":true}".getBytes(), requests));
        // This body holds quotes and an apostrophe, to check how the answer is escaped.
        HttpServer notJson = TestApp.server(false, answer(200, "no \"json\"');".getBytes(), requests));
        HttpServer failing = TestApp.server(false, answer(500, "{}".getBytes(), requests));
        try {
            bridge(activity).sendHttpPostRequest("{\"q\":1}", "http://127.0.0.1:" + server.getAddress().getPort() + "/api", "onAnswer");
            // The answer arrives inside a JSON.parse string, with its quotes escaped and a \r
            // escape after the body.
            assertEquals("javascript:window.Gira.MobileDcs.NativeApi[\"onAnswer\"](JSON.parse(\"{\\\"ok\\\":true}\\r\"))",
                    awaitUrl(activity, "onAnswer"));
            // The handler records the request path and the body that was sent.
            assertEquals("/api {\"q\":1}", requests.get(0));

            bridge(activity).sendHttpPostRequest("{}", "http://127.0.0.1:" + notJson.getAddress().getPort() + "/api", "onText");
            // Quotes are escaped as \" so the text stays inside the string literal, and the
            // apostrophe passes through unchanged.
            assertTrue(awaitUrl(activity, "onText").endsWith("(JSON.parse(\"no \\\"json\\\"');\\r\"))"));

            bridge(activity).sendHttpPostRequest("{}", "http://127.0.0.1:" + failing.getAddress().getPort() + "/api", "onFail");
            // A 500 answer gives the callback null.
            assertEquals("javascript:window.Gira.MobileDcs.NativeApi[\"onFail\"](null)", awaitUrl(activity, "onFail"));
        } finally {
            server.stop(0);
            notJson.stop(0);
            failing.stop(0);
        }
    }

    @Test
    public void aKeyValidatedOverHttps() throws Exception {
        BrowserActivity activity = TestApp.start();
        List<String> requests = new ArrayList<>();
        HttpServer server = TestApp.server(true, answer(200, "{\"valid\":true}".getBytes(), requests));
        try {
            // Host and port are given without a scheme or path; the request must arrive at the
            // validation path.
            bridge(activity).validateAKey("{\"akey\":\"k1\"}", "sda.test:" + server.getAddress().getPort());
            // Here the answer is passed as a raw object literal rather than through JSON.parse.
            assertEquals("javascript:window.Gira.OS.receiveSdaValidation({\"valid\":true}\r)", awaitUrl(activity, "receiveSdaValidation"));
            assertEquals("/api/sda-client/validate_akey {\"akey\":\"k1\"}", requests.get(0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void visuDeviceFromCapabilitiesOrModel() {
        // As these cases show, a capabilities list with the separate word Visu counts and
        // Visualisation does not, the model GIGSRVKX02 counts only with the 2. prefix, and a
        // document without either tag gives false.
        assertTrue(LookupMechanism.isVisuDevice("<root><capabilities>Knx Visu Logic</capabilities></root>"));
        assertFalse(LookupMechanism.isVisuDevice("<capabilities>Visualisation</capabilities><modelNumber>GIGSRVKX02</modelNumber>"));
        assertTrue(LookupMechanism.isVisuDevice("<modelNumber>2.GIGSRVKX02</modelNumber>"));
        assertFalse(LookupMechanism.isVisuDevice("<modelNumber>GIGSRVKX01</modelNumber>"));
        assertFalse(LookupMechanism.isVisuDevice("<root/>"));
    }
}
