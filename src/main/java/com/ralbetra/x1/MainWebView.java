package com.ralbetra.x1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that hosts the web app, with JavaScript switched on.
 */
public class MainWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public MainWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
