/*
 * Robolectric tests for the push path: DcsNotificationService keeping DcsFirebaseMessagingService
 * running, and messages becoming a notification, a call screen and a ringtone. They also cover a
 * new token being stored and posted to a local HTTP server, and bridge settings starting or
 * stopping the notification service. Tests drive services through Robolectric controllers or
 * through the bridge of an app from TestApp.start(). They then read results from the application's
 * shadow, which queues started and stopped services and activities, and from the shadow
 * notification manager.
 */
package com.ralbetra.x1.firebase;

import static com.ralbetra.x1.TestApp.answer;
import static com.ralbetra.x1.TestApp.await;
import static com.ralbetra.x1.TestApp.bridge;
import static com.ralbetra.x1.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.ralbetra.x1.AppJavascriptInterface;
import com.ralbetra.x1.ApplicationLoader;
import com.ralbetra.x1.BrowserActivity;
import com.ralbetra.x1.TestApp;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * JUnit makes a new instance per test, so these are looked up afresh each time. Each getNext
     * call on host consumes an entry from its queue, so every assertion sees the next entry not
     * yet read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A message as the push server sends it: a data title and, where given, a notification body. */
    private static RemoteMessage message(String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        if (body != null) {
            // Firebase's RemoteMessage treats the bundle as carrying a notification payload only
            // when gcm.n.e is "1", so without it the body below would be invisible to
            // getNotification().
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.notification.body", body);
        }
        return new RemoteMessage(bundle);
    }

    private String shownTitle() {
        // Later posts under the same id replace earlier ones, so this reads the most recent
        // message; null means nothing is posted under that id.
        Notification shown = shadowOf(notifications).getNotification(DcsFirebaseMessagingService.NOTIFICATION_ID);
        return shown == null ? null : shown.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String name(Intent intent) {
        // Null-safe because the shadow returns null once its queue is empty, which the assertNull
        // checks rely on.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private void pushesEnabled(boolean enabled) {
        app.getSharedPreferences("Notifications", Context.MODE_PRIVATE).edit().putBoolean("pushConnectionEnabled", enabled).commit();
    }

    @Test
    public void notificationServiceKeepsPushConnection() {
        ServiceController<DcsNotificationService> service = Robolectric.buildService(DcsNotificationService.class).create();
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(NotificationManager.IMPORTANCE_NONE, notifications.getNotificationChannel(foreground.getChannelId()).getImportance());
        assertEquals(DcsFirebaseMessagingService.class.getName(), name(host.getNextStartedService()));
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        // Destroying the service leads to a new start of it, seen once idle() has run. With pushes
        // disabled, neither create nor destroy starts anything, and the Firebase service is
        // stopped instead.
        service.destroy();
        idle();
        assertEquals(DcsNotificationService.class.getName(), name(host.getNextStartedService()));

        pushesEnabled(false);
        Robolectric.buildService(DcsNotificationService.class).create().destroy();
        // Earlier starts were all consumed above, so null here means the second create and destroy
        // started no service at all.
        assertNull(host.getNextStartedService());
        assertEquals(DcsFirebaseMessagingService.class.getName(), name(host.getNextStoppedService()));
    }

    @Test
    public void callMessageNotifiesOpensCallScreenAndRings() {
        // Robolectric's MediaPlayer shadow rejects a data source it has no MediaInfo for. This
        // registers the default ringtone with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        DcsFirebaseMessagingService service = Robolectric.buildService(DcsFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message("Eingehender T\u00fcrruf", null));
        assertEquals("Eingehender T\u00fcrruf", shownTitle());
        assertEquals(BrowserActivity.class.getName(), name(await(host::getNextStartedActivity)));
        // Ringing is detected by waiting until the handler's private mediaPlayer field is
        // non-null; stopRinging then ends it.
        await(() -> ReflectionHelpers.getField(ApplicationLoader.getRingtoneSoundHandler(), "mediaPlayer"));
        ApplicationLoader.getRingtoneSoundHandler().stopRinging();
    }

    @Test
    public void messageRulesForCallScreen() {
        AppJavascriptInterface bridge = bridge(TestApp.start());
        DcsFirebaseMessagingService service = Robolectric.buildService(DcsFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message("Incoming door call!", null));
        assertEquals("Incoming door call!", shownTitle());
        // both payloads: the notification's body replaces the data title, the call still shows
        service.onMessageReceived(message("Incoming door call", "Front door"));
        assertEquals("Front door", shownTitle());
        // getNextStartedActivity pops the oldest recorded start, so the null checked below also
        // requires that no activity start from the first two messages is left in the queue.
        assertEquals(BrowserActivity.class.getName(), name(await(host::getNextStartedActivity)));

        bridge.changeNotificationInForeground(false);
        assertFalse(bridge.isForegroundNotificationOn());
        service.onMessageReceived(message("Incoming door call", null));
        assertEquals("Incoming door call", shownTitle());
        TestApp.sleep(200);
        assertNull(host.getNextStartedActivity());

        // Cleared so that the null below shows the last message posted nothing, rather than
        // reading the earlier call notification.
        notifications.cancelAll();
        pushesEnabled(false);
        Robolectric.buildService(DcsFirebaseMessagingService.class).create().get().onMessageReceived(message("Hello", null));
        assertNull(shownTitle());
    }

    @Test
    public void tokenRegisteredWithStoredKeyAndServer() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = TestApp.server(true, answer(200, "{}".getBytes(), requests));
        try {
            AppJavascriptInterface bridge = bridge(TestApp.start());
            bridge.setApplicationKey("aKey", "k1");
            // The server URL is stored without a scheme and uses the port the local server was
            // bound to.
            bridge.setApplicationKey("serverUrl", "push.test:" + server.getAddress().getPort());
            Robolectric.buildService(DcsFirebaseMessagingService.class).create().get().onNewToken("t1");
            await(() -> requests.size() == 1);
            assertEquals("t1", app.getSharedPreferences("PushNotifications", Context.MODE_PRIVATE).getString("token", null));
            // Each recorded request is the request path, a space and then the JSON body, so the
            // body is parsed from what follows this prefix.
            String path = "/api/sda-client/register_device_token ";
            assertTrue(requests.get(0).startsWith(path));
            JSONObject body = new JSONObject(requests.get(0).substring(path.length()));
            assertEquals("k1", body.getString("akey"));
            assertEquals("t1", body.getString("deviceToken"));
            assertEquals(0, body.getInt("platform"));

            // Changing only the application key is enough to post the stored token again, now with
            // akey k2.
            bridge.setApplicationKey("aKey", "k2");
            await(() -> requests.size() == 2);
            assertEquals("k2", new JSONObject(requests.get(1).substring(path.length())).getString("akey"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pushSettingAndSdaStartOrStopService() {
        AppJavascriptInterface bridge = bridge(TestApp.start());
        // Drops the services TestApp.start() may have started, so the next read sees only what
        // setSdaActive starts.
        host.clearStartedServices();
        bridge.setSdaActive("true");
        assertEquals(DcsNotificationService.class.getName(), name(host.getNextStartedService()));
        bridge.pushNotificationEnabled(false);
        assertFalse(bridge.isPushNotificationEnabled());
        assertEquals(DcsNotificationService.class.getName(), name(host.getNextStoppedService()));
        bridge.setSdaActive("true");
        assertNull(host.getNextStartedService());
        bridge.pushNotificationEnabled(true);
        assertTrue(bridge.isPushNotificationEnabled());
        assertEquals(DcsNotificationService.class.getName(), name(host.getNextStartedService()));
    }
}
