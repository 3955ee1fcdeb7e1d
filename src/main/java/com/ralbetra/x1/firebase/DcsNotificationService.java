/*
 * Runs a persistent foreground service that, while pushes are enabled, starts
 * DcsFirebaseMessagingService and sets up Firebase once. The static helpers create a silent
 * channel and post an ongoing notification for whichever Service passes itself in; both services
 * call them, so they share one channel and one notification ID. On destroy it broadcasts a restart
 * request while pushes stay enabled, otherwise it stops the messaging service.
 */
package com.ralbetra.x1.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ralbetra.x1.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class DcsNotificationService extends Service {

    private static final String ANDROID_FOREGROUND_CHANNEL_ID = "gira.mobileDcs.ANDROID.service";
    private static final String TAG = DcsNotificationService.class.getSimpleName();
    /**
     * Differs from the message ID 1, so incoming messages never replace the ongoing service
     * notification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 10;


    private static void createNotificationChannels(final Service service, String channelName) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_NONE gives the ongoing notification no sound or pop-up; only the first
            // creation sets it.
            final NotificationChannel notificationChannel = new NotificationChannel(ANDROID_FOREGROUND_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Does nothing below Android O; failures are logged so the caller's onCreate carries on.
     */
    public static void startServiceInForeground(Service service, String title) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try
            {
                // Whichever service comes first creates the channel; creating it again changes nothing.
                createNotificationChannels(service, service.getString(R.string.dcs_service_name));
                Notification notification = new NotificationCompat.Builder(service, DcsNotificationService.ANDROID_FOREGROUND_CHANNEL_ID)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(title)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build();

                service.startForeground(DcsNotificationService.FOREGROUND_NOTIFICATION_ID, notification);
            }
            catch (Exception ex)
            {
                Log.e(TAG,ex.getMessage(),ex);
            }
        }
    }

    public static void stopServiceInForeground(Service service) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Passing true also removes the ongoing notification.
            service.stopForeground(true);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate is called");

        // Placed first in onCreate: a service started with startForegroundService must call
        // startForeground within a few seconds.
        startServiceInForeground(this, getString(R.string.app_name));

        SharedPreferences settings = getApplicationContext().getSharedPreferences("Notifications", MODE_PRIVATE);
        boolean pushConnection = settings.getBoolean("pushConnectionEnabled", true);

        if (pushConnection)
        {
            Context ctx = getApplicationContext();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // On O and later the messaging service must then call startForeground itself,
                // which its onCreate does through startServiceInForeground.
                ctx.startForegroundService(new Intent(ctx, DcsFirebaseMessagingService.class));
            }
            else
            {
                ctx.startService(new Intent(ctx, DcsFirebaseMessagingService.class));
            }

            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
                    .build();

            // initializeApp throws when a default app already exists, so it runs only when no
            // FirebaseApp is present yet.
            if (FirebaseApp.getApps(this.getApplicationContext()).isEmpty()){
                FirebaseApp.initializeApp(this/* Context */, options);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // then null and is not used.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try
        {
            SharedPreferences settings = getApplicationContext().getSharedPreferences("Notifications", MODE_PRIVATE);
            boolean pushConnection = settings.getBoolean("pushConnectionEnabled", true);

            // The flag decides between asking for a restart and stopping the messaging service.
            if(pushConnection)
            {
                // Broadcast a request to start the service again.
                sendBroadcast(new Intent("gira.mobileDcs.start"));
            }
            else
            {
                Context ctx = getApplicationContext();
                ctx.stopService(new Intent(ctx, DcsFirebaseMessagingService.class));
            }

            // Runs after either branch, so the ongoing notification is removed in both cases
            // unless an earlier step threw.
            stopServiceInForeground(this);
        }
        catch (Exception ex)
        {
            Log.e(TAG,"service destroyed",ex);
        }
        // Logged even when the steps above threw.
        Log.d(TAG, "service destroyed");

    }
}
