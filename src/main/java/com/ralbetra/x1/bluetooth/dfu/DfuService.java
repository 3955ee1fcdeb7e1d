package com.ralbetra.x1.bluetooth.dfu;

import android.app.Activity;

import com.ralbetra.x1.BrowserActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The library's firmware upload service. Its notification opens the app.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return BrowserActivity.class;
    }
}
