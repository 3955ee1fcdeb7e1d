/*
 * Watches the activity's content view and tells the page script whether the soft keyboard is
 * likely shown, but only once the web view's page has loaded. The constructor registers a global
 * layout listener. On each layout pass the visible window height is compared with the last one
 * handled. Only when it changes is a script call posted through the activity and a relayout
 * requested.
 */
package com.ralbetra.x1;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

class AndroidBug5497Workaround {
    private final View mChildOfContent;
    MainWebView mainWebView;
    private final BrowserActivity bActivity;
    /**
     * Last visible height handled. It starts at 0, so the first layout pass after the page loads
     * always counts as a change.
     */
    private int usableHeightPrevious;
    private final FrameLayout.LayoutParams frameLayoutParams;

    /**
     * The returned instance is not needed, because the layout listener it registers keeps it
     * reachable.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        bActivity = (BrowserActivity) activity;
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The activity must be a BrowserActivity, and the first child of the content frame must be
        // a MainWebView laid out in a FrameLayout, or these casts throw ClassCastException.
        mChildOfContent = content.getChildAt(0);
        mainWebView = (MainWebView) mChildOfContent;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Layout passes before the page loads are ignored and do not update
                // usableHeightPrevious.
                if (bActivity.isWebViewPageLoaded()) {
                    possiblyResizeChildOfContent();
                }
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            final int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            final int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            bActivity.postToApp(new Runnable() {
                @Override
                public void run() {
                    // Example: a root height of 2000 and a visible height of 1200 give a
                    // difference of 800. That is above 2000/4 = 500, so the page gets 100*800/2000
                    // = 40.
                    if (heightDifference > (usableHeightSansKeyboard / 4)) {
                        // keyboard probably just became visible
                        int percentHeight = 100 * heightDifference / usableHeightSansKeyboard;
                        mainWebView.loadUrl("javascript:window.Gira.AppLifecycleManager.keyboardIsShown(" + percentHeight + ")");
                    } else {
                        // keyboard probably just became hidden
                        mainWebView.loadUrl("javascript:window.Gira.AppLifecycleManager.keyboardIsHidden()");
                    }
                }
            });
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // Height of the visible window area, which shrinks when the keyboard overlaps the window.
        return (r.bottom - r.top);
    }
}
