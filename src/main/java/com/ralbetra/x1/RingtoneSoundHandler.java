/*
 * Plays the selected ringtone in a loop through a single MediaPlayer, guarded by this object's
 * lock, and keeps the choice and the on/off switch in the "Ringtone" preferences. initiateRinging
 * replaces any player still running, stopRinging releases it, and muteIncomingCall silences it
 * without releasing it. The choice is an index string, resolved against the system ringtone list,
 * and the default ringtone is used when that fails.
 */
package com.ralbetra.x1;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

/**
 * Rings for incoming door calls with the ringtone the user selected, given as its position in the
 * system's ringtone list. The selection and whether ringing is on are kept in the preferences.
 */
public class RingtoneSoundHandler {
    private static final String LOG_TAG = "RingtoneSoundHandler";
    private final Context context;
    private final SharedPreferences settings;
    /**
     * Non-null only while a ringtone is set up or playing; it is read and changed only inside
     * synchronized methods.
     */
    private MediaPlayer mediaPlayer;

    RingtoneSoundHandler(Context context) {
        this.context = context;
        settings = context.getSharedPreferences("Ringtone", Context.MODE_PRIVATE);
    }

    public synchronized void initiateRinging() {
        // Ringing counts as on when the switch was never stored.
        if (!settings.getBoolean("ringToneOn", true)) {
            return;
        }
        // Releases any earlier player first, so that two calls in a row never leave two tones
        // looping.
        stopRinging();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build());
            mediaPlayer.setDataSource(context, getSelectedRingtoneUri());
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(LOG_TAG, "initiateRinging", e);
            // On any failure, such as a bad URI or a failed prepare, the half-built player is
            // released so that mediaPlayer is left null.
            stopRinging();
        }
    }

    private Uri getSelectedRingtoneUri() {
        try {
            RingtoneManager ringtoneManager = new RingtoneManager(context);
            ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
            // A stored value that is not a number throws and falls through to the default
            // ringtone. An index outside the list, for example "3" with two entries, fails the
            // range check and gives the default as well.
            int index = Integer.parseInt(getSelectedRingTone());
            if (index >= 0 && index < ringtoneManager.getCursor().getCount()) {
                return ringtoneManager.getRingtoneUri(index);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "no ringtone list", e);
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    public synchronized void stopRinging() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public synchronized void muteIncomingCall() {
        if (mediaPlayer != null) {
            // With volume 0 the player keeps looping silently, so stopRinging is still needed to
            // release it.
            mediaPlayer.setVolume(0, 0);
        }
    }

    public void setRingToneState(boolean on) {
        // apply writes in the background, but the next initiateRinging already reads the new
        // value.
        settings.edit().putBoolean("ringToneOn", on).apply();
    }

    public void selectRingTone(String index) {
        settings.edit().putString("selectedRingTone", index).apply();
    }

    public String getSelectedRingTone() {
        return settings.getString("selectedRingTone", "0");
    }
}
