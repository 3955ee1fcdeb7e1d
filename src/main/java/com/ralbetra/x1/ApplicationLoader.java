/*
 * Sets up process-wide state when the app starts: the application context, one shared ringtone
 * handler, and a broadcast receiver that restarts the notification service. The static methods
 * read applicationContext, so they work only after onCreate has run. settingsChanged stores the
 * push switch and then starts or stops the notification service to match. setApplicationKey stores
 * a push registration value and, when a token is stored, sends the registration again with the
 * current values.
 */
package com.ralbetra.x1;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.ralbetra.x1.firebase.DcsFirebaseMessagingService;
import com.ralbetra.x1.firebase.DcsNotificationService;

public class ApplicationLoader extends Application {
    /**
     * Volatile so that threads other than the main one see the value written in onCreate; it is
     * null before then.
     */
    public static volatile Context applicationContext;
    private static RingtoneSoundHandler ringtoneSoundHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        // Created once per process; getRingtoneSoundHandler returns null until this line has run.
        ringtoneSoundHandler = new RingtoneSoundHandler(applicationContext);

        // DcsNotificationService asks for this when it is destroyed while pushes are enabled.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startNotificationService(context);
            }
        }, new IntentFilter("gira.mobileDcs.start"));
    }

    public static RingtoneSoundHandler getRingtoneSoundHandler() {
        return ringtoneSoundHandler;
    }

    /**
     * The service puts itself in the foreground in onCreate, so it may be started from the
     * background.
     */
    static void startNotificationService(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, DcsNotificationService.class));
    }

    public static void settingsChanged(boolean pushConnectionEnabled) {
        // commit writes synchronously, so the switch is stored before the service is started or
        // stopped below.
        applicationContext.getSharedPreferences("Notifications", MODE_PRIVATE).edit()
                .putBoolean("pushConnectionEnabled", pushConnectionEnabled)
                .commit();
        if (pushConnectionEnabled) {
            startNotificationService(applicationContext);
        } else {
            applicationContext.stopService(new Intent(applicationContext, DcsNotificationService.class));
        }
    }

    /**
     * Stores a value of the push registration ("aKey" or "serverUrl") and registers the stored
     * token again with it.
     */
    public static void setApplicationKey(String action, String data) {
        SharedPreferences settings = applicationContext.getSharedPreferences("PushNotifications", MODE_PRIVATE);
        settings.edit().putString(action, data).commit();

        // Without a stored token the value is only saved. An unset aKey is sent as an empty
        // string, and an unset serverUrl as a fixed host.
        String token = settings.getString("token", null);
        if (token != null) {
            DcsFirebaseMessagingService.sendRegistrationToServer(
                    settings.getString("aKey", ""), token, settings.getString("serverUrl", "push-server.example"));
        }
    }
}
