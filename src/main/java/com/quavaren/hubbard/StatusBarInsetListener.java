/*
 * Waits for the web activity's toolbar to be laid out, then unregisters itself so it runs only
 * once, and sets the toolbar's top margin to the status bar height the activity reports.
 */
package com.quavaren.hubbard;

import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

class StatusBarInsetListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final WebActivity activity;

    StatusBarInsetListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Jelly Bean added the correctly spelled removal method; older releases only have the
        // deprecated one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity._toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            //noinspection deprecation
            activity._toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

        // Push the toolbar below the status bar
        int statusBarHeight = activity.getStatusBarHeight();
        // The cast needs the toolbar's parent to give it margin-capable params, and
        // setLayoutParams re-applies them so the new margin takes effect.
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) activity._toolbar.getLayoutParams();
        params.topMargin = statusBarHeight;
        activity._toolbar.setLayoutParams(params);
    }
}
