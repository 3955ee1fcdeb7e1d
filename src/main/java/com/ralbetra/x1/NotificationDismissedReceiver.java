/*
 * Mutes the ringing of an incoming call when a dismissed-notification broadcast carries id 1; any
 * other id, including the default 0 for a missing extra, is ignored.
 */
package com.ralbetra.x1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        int notificationId = extras.getInt("com.my.app.notificationId");

        // if this is about the incoming call notification, then mute ring
        if (notificationId == 1) {
            ApplicationLoader.getRingtoneSoundHandler().muteIncomingCall();
        }
    }
}
