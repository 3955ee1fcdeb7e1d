package com.ralbetra.x1;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the app as the host does and reads what it hands back to the web app.
 */
public class TestApp {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * A started BrowserActivity whose start page has loaded and whose web app said it is ready.
     */
    public static BrowserActivity start() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, BrowserActivity.START_PAGE);
        bridge(activity).appIsReady(true);
        idle();
        return activity;
    }

    public static AppJavascriptInterface bridge(BrowserActivity activity) {
        return (AppJavascriptInterface) shadowOf(activity.webView).getJavascriptInterface("AppJavascriptInterface");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String lastUrl(BrowserActivity activity) {
        idle();
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /**
     * Runs the main looper's due tasks one by one and lists each URL the web view loaded.
     */
    public static List<String> urls(BrowserActivity activity) {
        List<String> urls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String url = shadowOf(activity.webView).getLastLoadedUrl();
            if (urls.isEmpty() || !urls.get(urls.size() - 1).equals(url)) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * Waits up to 10 s for background work to hand the web app a URL that contains the text.
     */
    public static String awaitUrl(BrowserActivity activity, String text) {
        return await(() -> {
            String url = lastUrl(activity);
            return url != null && url.contains(text) ? url : null;
        });
    }

    /**
     * Waits up to 10 s, running the main looper, for a value that is neither null nor false.
     */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * A local HTTP or HTTPS server on a free port that answers every request with the handler.
     * With TLS it presents the test certificate for www.sda.test and www.push.test.
     */
    public static HttpServer server(boolean tls, HttpHandler handler) throws Exception {
        HttpServer server;
        if (tls) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            server = https;
        } else {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * TLS with the test certificate, for servers the tests play.
     */
    public static SSLContext tls() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = TestApp.class.getResourceAsStream("/test-tls.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Answers with the bytes and keeps the request body.
     */
    public static HttpHandler answer(int status, byte[] body, List<String> requests) {
        return exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
