/*
 * Receives Firebase Cloud Messaging pushes, shows them as notifications and reports new device
 * tokens to a registration endpoint. onCreate reads the "pushConnectionEnabled" flag from the
 * "Notifications" preferences once, creates the high-importance message channel and puts the
 * service in the foreground through DcsNotificationService's static helpers. onMessageReceived
 * checks a data payload's title with isShowActivity, posts it through sendNotification, and for a
 * matching call title may open BrowserActivity and start ringing through show(). onNewToken stores
 * the token in the "PushNotifications" preferences, then passes it with the stored key and server
 * host to sendRegistrationToServer, which posts JSON on its own thread.
 */
package com.ralbetra.x1.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ralbetra.x1.ApplicationLoader;
import com.ralbetra.x1.BrowserActivity;
import com.ralbetra.x1.NotificationDismissedReceiver;
import com.ralbetra.x1.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

public class DcsFirebaseMessagingService extends FirebaseMessagingService
{

    /**
     * Every message notification uses this one ID, so each new message replaces the one before
     * instead of stacking; it is also the request code of the dismiss intent.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = "DcsFirebaseMsgService";
    private static final String ANDROID_CHANNEL_ID = "gira.mobileDcs.ANDROID";
    /**
     * Read only in onCreate, so a preference change reaches a running instance only after the
     * service is created again.
     */
    private boolean notificationEnabled = true;


    public static void sendRegistrationToServer(final String aKey, final String token,final String serverUrl)
    {
        // HTTP cannot run on the main thread, so the request runs on a new thread; the method
        // returns at once and the result is only logged.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    // Build the body with proper JSON escaping of the values
                    JSONObject body = new JSONObject();
                    body.put("akey", aKey);
                    body.put("deviceToken", token);
                    body.put("platform", 0);
                    String data = body.toString();


                    URL urlToRequest = new URL("https://www."+serverUrl+"/api/sda-client/register_device_token");
                    urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write(data);
                    wr.flush();


                    // Reading the response completes the exchange; an error status makes
                    // getInputStream throw an IOException, which ends up in the catch below.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with '\r' only for the debug log; the response is not
                        // parsed.
                        sb.append(line + '\r');
                    }
                    reader.close();

                    Log.d(TAG,sb.toString());

                }
                catch (Exception ex) {
                    // Any failure, from JSON building to HTTP errors, is only printed and never
                    // retried, so the server may never learn this token.
                    ex.printStackTrace();
                }
                finally
                {
                    // urlConnection is still null when the URL could not be built, so disconnect
                    // runs only for an opened connection, on success and on failure alike.
                    if (urlConnection != null)
                    {
                        urlConnection.disconnect();
                    }
                }
            }
        });

        thread.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences settings = getApplicationContext().getSharedPreferences("Notifications", MODE_PRIVATE);
        notificationEnabled = settings.getBoolean("pushConnectionEnabled", true);

        // The message channel must exist before sendNotification posts on it on Android O and
        // later; the foreground notification uses a separate channel created by the helper.
        createNotificationChannels();
        DcsNotificationService.startServiceInForeground(this, getString(R.string.app_name));
    }

    /**
     * Exact, case-sensitive match against a fixed list of titles such as "Incoming door call"; an
     * empty title, a changed wording or an extra space returns false.
     */
    private boolean isShowActivity(String title)
    {
        switch (title) {
            case "Incoming door call":
            case "P\u0159\u00edchoz\u00ed vol\u00e1n\u00ed od vstupu":
            case "Indkommende d\u00f8ropkald":
            case "Eingehender T\u00fcrruf":
            case "\u0395\u03b9\u03c3\u03b5\u03c1\u03c7\u03cc\u03bc\u03b5\u03bd\u03b7 \u03ba\u03bb\u03ae\u03c3\u03b7 \u03c0\u03cc\u03c1\u03c4\u03b1\u03c2":
            case "Llamada a la puerta entrante":
            case "Saapuva ovikutsun":
            case "Appel de porte entrant":
            case "Bej\u00f6v\u0151 ajt\u00f3h\u00edv\u00e1s":
            case "Hringt vi\u00f0 dyr":
            case "Chiamata dalla porta in arrivo":
            case "Inkomende deuroproep":
            case "Innkommende d\u00f8ranrop":
            case "Nadchodz\u0105ce wywo\u0142anie do drzwi":
            case "Chamada da porta recebida":
            case "Apel de la u\u015f\u0103 intrat":
            case "\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u0432\u044b\u0437\u043e\u0432 \u043e\u0442 \u0434\u0432\u0435\u0440\u0438":
            case "Prich\u00e1dzaj\u00face vstupn\u00e9 volanie":
            case "Dohodni vhodni klic":
            case "Inkommande portanrop":
            case "\u5bf9\u8bb2\u547c\u53eb\u8fdb\u5165":
                return true;
        }
        return false;
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // Stays false when there is no data payload or no "title" key, so a notification-only
        // message never calls show().
        Boolean isCall = false;
        // With pushes disabled the message is dropped without any notification.
        if(notificationEnabled)
        {
            try {
                String title = "";
                // Check if message contains a data payload.
                if (remoteMessage.getData().size() > 0) {
                    Log.d(TAG, "Message data payload: " + remoteMessage.getData());

                    Map<String, String> data = remoteMessage.getData();
                    if(data.containsKey("title")) {
                        title = data.get("title");
                        isCall = isShowActivity(title);
                    }

                    // A data payload without a title still posts a notification, with an empty
                    // title.
                    sendNotification(title,isCall);
                }

                // Check if message contains a notification payload.
                if (remoteMessage.getNotification() != null) {
                    Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
                    // When both payloads are present, notify runs twice with the same ID: the body
                    // replaces the data title, while isCall keeps the value from the data title.
                    sendNotification(remoteMessage.getNotification().getBody(),isCall);
                }

                if(isCall) {
                    // Read on each call message, defaulting to true, so the activity opens unless
                    // the user turned it off.
                    SharedPreferences settings = ApplicationLoader.applicationContext.getSharedPreferences("Notifications", MODE_PRIVATE);
                    boolean showForeground = settings.getBoolean("showInForeground", true);

                    if (showForeground) {
                        show();
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure while posting or launching is logged and the message is lost.
                Log.e(TAG,"show intent",ex);
            }
        }
    }

    private void createNotificationChannels() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            final String appName = getString(R.string.app_name);
            final NotificationChannel notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID, appName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * The extra and the broadcast's request code both carry notificationId so
     * NotificationDismissedReceiver can tell which notification was swiped away.
     */
    private PendingIntent createOnDismissedIntent(Context context, int notificationId) {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.putExtra("com.my.app.notificationId", notificationId);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context.getApplicationContext(),
                        notificationId, intent, 0);
        return pendingIntent;
    }

    /**
     * messageBody becomes both title and ticker and no text is set; sound, maximum priority and
     * the call category apply to every message, while isCall only adds the dismiss intent.
     */
    private void sendNotification(String messageBody,Boolean isCall) {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ONE_SHOT lets the tap intent fire once; all message notifications share request
        // code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true)
                        .setContentTitle(messageBody)
                        .setTicker(messageBody)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                        .setContentIntent(pendingIntent)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setCategory(NotificationCompat.CATEGORY_CALL);

        if(isCall)
        {
            // Only call notifications report their dismissal to the receiver.
            notificationBuilder.setDeleteIntent(createOnDismissedIntent(this, DcsFirebaseMessagingService.NOTIFICATION_ID));
        }

        // requireNonNull throws if the manager is missing, and onMessageReceived's catch logs it.
        Objects.requireNonNull(notificationManager).notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void show()
    {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try
                {
                    // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is
                    // needed for startActivity to succeed.
                    Intent intent = new Intent(ApplicationLoader.applicationContext, BrowserActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP
                            |Intent.FLAG_ACTIVITY_NO_USER_ACTION|Intent.FLAG_ACTIVITY_NO_ANIMATION
                            |Intent.FLAG_FROM_BACKGROUND);
                    ApplicationLoader.applicationContext.startActivity(intent);
                    // Ringing starts only after startActivity returns; if the launch throws,
                    // ringing is skipped.
                    ApplicationLoader.getRingtoneSoundHandler().initiateRinging();

                }
                catch (Exception ex)
                {
                    Log.e(TAG,"show intent",ex);
                }
            }
        });

        thread.start();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try
        {
            // The token is saved before the upload, so it is kept even if registration fails.
            SharedPreferences settings = ApplicationLoader.applicationContext.getSharedPreferences("PushNotifications", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("token", token);
            editor.apply();

            // An empty key is sent as is when none was stored.
            String aKey = settings.getString("aKey", "");
            String serverUrl = settings.getString("serverUrl", "push-server.example");
            sendRegistrationToServer(aKey, token,serverUrl);
        }
        catch (Exception ex)
        {
            Log.e(TAG,"onTokenRefresh",ex);
        }
    }

    @Override
    public void onDestroy()
    {
        // Removes the foreground notification before the base class tears the service down.
        DcsNotificationService.stopServiceInForeground(this);
        super.onDestroy();
    }

}
