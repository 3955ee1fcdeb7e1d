/*
 * Acts as a JavaScript bridge that gives the page in the app's web view access to native features:
 * keyboard, locale, date formatting, device lookup, secure storage, call audio, ringtone,
 * notification settings and stored call images. Results that arrive later go back to the page as
 * javascript: URLs loaded in the web view, posted through the activity's postToApp. Lookup and
 * HTTP posts run on new threads so the bridge call returns at once. The page calls appIsReady to
 * set the ready flag, which triggers the activity's queued posts; getIsReady reads that flag under
 * the same lock.
 */
package com.ralbetra.x1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import com.ralbetra.x1.audio.DcsAudioManager;
import com.ralbetra.x1.data.AppStorageDeleteFilesCallback;
import com.ralbetra.x1.data.AppStorageManager;
import com.ralbetra.x1.data.KeyStoreProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class AppJavascriptInterface {

    private final BrowserActivity mainAct;
    private final LookupMechanism lookupMechanism = new LookupMechanism();
    /**
     * Created in the constructor with the activity's debug flag and used by every audio method
     * here.
     */
    private DcsAudioManager dcsAudioManager = null;
    /**
     * Replaced on each enableDeviceDateTime call, because a cancelled Timer cannot be scheduled
     * again.
     */
    private Timer dateTimeTimer = new Timer();
    /**
     * Lock for isReady, shared by getIsReady and appIsReady.
     */
    private final Object isReadySync = new Object();
    /**
     * Created by the first saveSecureString or getSecureString call and reused after that.
     */
    private KeyStoreProvider ksp;
    private boolean isReady = false;

    AppJavascriptInterface(BrowserActivity mainAct) {
        this.mainAct = mainAct;
        dcsAudioManager = new DcsAudioManager(mainAct, isDebug());
    }

    public boolean getIsReady() {
        synchronized (isReadySync) {
            return this.isReady;
        }
    }

    /**
     * Finishes the activity and then ends the whole process with status 0.
     */
    @JavascriptInterface
    public void closeApp() {
        mainAct.finish();
        System.exit(0);
    }

    /**
     * Does nothing when no view has focus. Otherwise it hides the soft keyboard for the focused
     * view's window.
     */
    @JavascriptInterface
    public void hideKeyboard() {
        View view = mainAct.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mainAct.getSystemService(Context.INPUT_METHOD_SERVICE);
            Objects.requireNonNull(imm).hideSoftInputFromWindow(mainAct.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @JavascriptInterface
    public String getLanguage() {
        return Locale.getDefault().getLanguage();

    }

    /**
     * Takes text in the form yyyy-MM-dd HH:mm:ss and returns a JSON-style string with date and
     * time fields, formatted by the device's date and time settings.
     */
    @JavascriptInterface
    public String getFormattedDateTime(String dateTimeStr) {
        return getUserSelectedTimeFormat(dateTimeStr);
    }

    private String getUserSelectedTimeFormat(String dateTimeStr) {
        String formattedTime = "";
        String formattedDate = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date formattedDateTime;
        try {
            // If the text does not parse, both fields stay empty and the result is {"date":"",
            // "time":""} instead of an error.
            formattedDateTime = sdf.parse(dateTimeStr);

            java.text.DateFormat dateFormat = DateFormat.getDateFormat(mainAct.getApplicationContext());
            java.text.DateFormat timeFormat = DateFormat.getTimeFormat(mainAct.getApplicationContext());
            formattedDate = dateFormat.format(formattedDateTime);
            formattedTime = timeFormat.format(formattedDateTime);
        } catch (ParseException ignore) {
        }

        return "{\"date\":\"" + formattedDate + "\", " + "\"time\":\"" + formattedTime + "\"}";
    }

    /**
     * Same output shape for a Date already in hand, so the clock timer needs no parsing step.
     */
    private String getUserSelectedTimeFormat(Date dateTime) {
        String formattedTime = "";
        String formattedDate = "";
        formattedDate = DateFormat.getDateFormat(mainAct.getApplicationContext()).format(dateTime);
        formattedTime = DateFormat.getTimeFormat(mainAct.getApplicationContext()).format(dateTime);

        return "{\"date\":\"" + formattedDate + "\", " + "\"time\":\"" + formattedTime + "\"}";
    }

    @JavascriptInterface
    public void xonedetect() {
        // Runs on a new thread so the bridge call returns at once; the lookup is given the web
        // view.
        new Thread(new Runnable() {
            @Override
            public void run() {
                lookupMechanism.xonedetect(mainAct.webView);
            }
        }).start();
    }

    @JavascriptInterface
    public void validateAKey(final String data, final String serviceUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                lookupMechanism.validateAKey(mainAct.webView, data, serviceUrl);
            }
        }).start();
    }

    @JavascriptInterface
    public void setSdaActive(String active) {
        // parseBoolean gives true only for "true" in any letter case. Any other text, including
        // null, gives false.
        boolean activeParsed = Boolean.parseBoolean(active);
        mainAct.setSdaActive(activeParsed);
    }

    @JavascriptInterface
    public int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }


    @JavascriptInterface
    public void stopDetecting() {
        lookupMechanism.stopDetecting();
    }

    @JavascriptInterface
    public boolean saveSecureString(String key, String value) {
        if (ksp == null) {
            ksp = new KeyStoreProvider(mainAct);
        }
        // Returns whatever the key store provider reports for the save.
        return ksp.saveDataInKeyStore(key,value);
    }

    @JavascriptInterface
    public String getSecureString(String key) {
        if (ksp == null) {
            ksp = new KeyStoreProvider(mainAct);
        }
        return ksp.getDataFromKeyStore(key);
    }

    @JavascriptInterface
    public void startAudio(String ip1, String ip2) {
        // Ringing is stopped on the web view's thread. Then stopAudio runs first, so any earlier
        // session is stopped and its log sent before the new session is set up with ip2 and
        // started with ip1.
        mainAct.webView.post(new Runnable() {
            @Override
            public void run() {
                ApplicationLoader.getRingtoneSoundHandler().stopRinging();
            }
        });
        stopAudio();
        dcsAudioManager.setConnectParameter(ip2);
        dcsAudioManager.start(ip1);
    }

    @JavascriptInterface
    public void stopAudio() {
        try {
            dcsAudioManager.stop();

            final String timingLog = dcsAudioManager.getTimingLog();
            // The log is sent only when it is non-empty. It is placed in the script unquoted, so
            // it must already be a valid JavaScript expression.
            if (!timingLog.equals(""))
            {
                mainAct.postToApp(new Runnable() {
                    @Override
                    public void run() {
                        mainAct.webView.loadUrl("javascript: window.Gira.MobileDcs.Connection.nativeCallbacks.sendLog(" + timingLog + ")");
                    }
                });
            }
        } catch (Exception e) {
            // The error is logged, not thrown, so startAudio still goes on to start after a failed
            // stop.
            Log.e("AppJavascriptInterface", "exception while stopping audio", e);
        }
    }

    @JavascriptInterface
    public void callEnded() {
        dcsAudioManager.callEnded();
        // The ringtone handler is used only on the web view's thread, so the call is posted there.
        mainAct.webView.post(new Runnable() {
            @Override
            public void run() {
                ApplicationLoader.getRingtoneSoundHandler().stopRinging();
            }
        });
    }


    @JavascriptInterface
    public void setRingToneState(final boolean value) {
        mainAct.webView.post(new Runnable() {
            @Override
            public void run() {
                ApplicationLoader.getRingtoneSoundHandler().setRingToneState(value);
            }
        });
    }

    @JavascriptInterface
    public void setMuted(boolean muted) {
        dcsAudioManager.setMuted(muted);
    }

    @JavascriptInterface
    public void setSpeakerOn() {
        dcsAudioManager.setSpeakerOn();
    }

    @JavascriptInterface
    public void setReceiverOn() {
        dcsAudioManager.setReceiverOn();
    }

    @JavascriptInterface
    public void reloadWebView() {
        try {
            // Posted because bridge methods run on a background thread, not the thread that owns
            // the web view.
            mainAct.webView.post(new Runnable() {
                @Override
                public void run() {
                    mainAct.webView.reload();
                }
            });
        } catch (Exception e) {
            Log.e("AppJavascriptInterface", "Error", e);
        }
    }

    @JavascriptInterface
    public boolean isDebug() {
        return mainAct.isDebug();
    }

    @JavascriptInterface
    public void pushNotificationEnabled(boolean enabled) {
        ApplicationLoader.settingsChanged(enabled);
    }

    @JavascriptInterface
    public boolean isPushNotificationEnabled() {
        // This method and the one below read the "Notifications" preferences and return true when
        // the flag has never been stored.
        return ApplicationLoader.applicationContext.getSharedPreferences("Notifications", Context.MODE_PRIVATE)
                .getBoolean("pushConnectionEnabled", true);
    }

    @JavascriptInterface
    public boolean isForegroundNotificationOn() {
        return ApplicationLoader.applicationContext.getSharedPreferences("Notifications", Context.MODE_PRIVATE)
                .getBoolean("showInForeground", true);
    }

    @JavascriptInterface
    public void changeNotificationInForeground(boolean show) {
        SharedPreferences sharedPreferences = ApplicationLoader.applicationContext.getSharedPreferences("Notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("showInForeground", show);
        // apply writes to disk in the background but updates memory at once, so the two readers
        // above see the new value right away.
        editor.apply();
    }

    @JavascriptInterface
    public void setApplicationKey(String action, String data) {
        ApplicationLoader.setApplicationKey(action, data);
    }

    @JavascriptInterface
    public void enableDeviceDateTime(boolean enable) {
        // Each call cancels the current timer, so repeated enables never stack, and false simply
        // stops the updates.
        dateTimeTimer.cancel();
        dateTimeTimer = new Timer();
        if (!enable) {
            return;
        } else {
            dateTimeTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Date cDate = new Date();
                    final String formattedDate = getUserSelectedTimeFormat(cDate);

                    mainAct.postToApp(new Runnable() {
                        @Override
                        public void run() {
                            mainAct.webView.loadUrl("javascript: window.Gira.deviceDateTime.setDateTime(" + formattedDate + ")");
                        }
                    });
                }
            }, 1000, 10000);
        }
    }

    @JavascriptInterface
    public String getCurrentDate() {
        // Uses Date.toString, so the text is in Java's fixed form and not localized.
        return Calendar.getInstance().getTime().toString();
    }

    @JavascriptInterface
    public void selectRingTone(String ringToneIndex) {
        ApplicationLoader.getRingtoneSoundHandler().selectRingTone(ringToneIndex);
    }

    @JavascriptInterface
    public void getSelectedRingTone() {
        // Nothing is returned to the caller. The index is sent back later, unquoted, to the page's
        // onSelectedRingTone callback.
        final String ringtoneIndex = ApplicationLoader.getRingtoneSoundHandler().getSelectedRingTone();
        mainAct.postToApp(new Runnable() {
            @Override
            public void run() {
                mainAct.webView.loadUrl("javascript:window.Gira.MobileDcs.NativeApi.onSelectedRingTone(" + ringtoneIndex + ")");
            }
        });

    }

    /**
     * Builds a JavaScript array literal of single-quoted strings. For {"a","b"} it returns
     * ['a','b'], and for an empty array it returns [].
     */
    private String prepareStringArray(String[] array) {
        StringBuilder s = new StringBuilder();

        for (String anArray : array) {
            if (s.length() > 0) {
                s.append(",");
            }
            s.append("'").append(anArray).append("'");
        }
        return "[" + s.toString() + "]";
    }
    @JavascriptInterface
    public void deleteMissedCallImages(String[] ids) {
        final AppStorageManager appStorageManager = new AppStorageManager(mainAct, "callImages");
        // The ids reported back in errors are returned to the page as an array literal.
        appStorageManager.deleteFiles(ids, new AppStorageDeleteFilesCallback() {
            @Override
            public void onFinish(final String[] errors) {
                mainAct.postToApp(new Runnable() {
                    @Override
                    public void run() {
                        String notFoundIds = prepareStringArray(errors);
                        mainAct.webView.loadUrl("javascript:window.Gira.MobileDcs.NativeApi.onDeleteMissedCallImages(" + notFoundIds + ")");
                    }
                });

            }
        });
    }

    @JavascriptInterface
    public void shareMissedCallImage(String fileId) {
        // Each call makes a new storage manager over the callImages area.
        final AppStorageManager appStorageManager = new AppStorageManager(mainAct, "callImages");
        appStorageManager.shareMissedCallImage(mainAct, fileId, mainAct.webView);
    }

    @JavascriptInterface
    public void downloadDcsAttachments(String[] fileIds, String url) {
        final AppStorageManager appStorageManager = new AppStorageManager(mainAct, "callImages");
        appStorageManager.downloadAttachments(fileIds, url);
    }

    @JavascriptInterface
    public void sendHttpPostRequest(String data, String serviceUrl, String onReceiveFunction) {
        final AppStorageManager appStorageManager = new AppStorageManager(mainAct, "callImages");
        // The post runs on a new thread. The page's function name is passed through unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                appStorageManager.sendHttpPostRequest(data, serviceUrl, onReceiveFunction);
            }
        }).start();
    }

    @JavascriptInterface
    public void appIsReady(boolean isReady) {
        // postQueueToApp runs while the lock is held, so getIsReady waits until the queued posts
        // have been handed off. Setting false only clears the flag.
        synchronized (this.isReadySync)
        {
            this.isReady = isReady;
            if (this.isReady) {
                this.mainAct.postQueueToApp();
            }
        }
    }
}
