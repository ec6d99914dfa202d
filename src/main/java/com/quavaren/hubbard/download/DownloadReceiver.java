/*
 * Handles a download notification click by logging each clicked download id, then opening this
 * app's launch activity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.quavaren.hubbard.download;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DownloadReceiver extends BroadcastReceiver {

    private static final String TAG = DownloadReceiver.class.getSimpleName();

    @SuppressLint("LongLogTag")
    @Override
    public void onReceive(Context context, Intent intent) {
        long[] ids = intent.getLongArrayExtra(android.app.DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
        // The ids only feed the log; the activity launch below runs with or without them.
        if (ids != null) for (long id : ids) {
            Log.d(TAG, "onReceive: " + id);
        }

        Intent viewDownloadsIntent = null;
        // Failures looking up the launch intent are ignored
        try {
            // A missing launch intent or a thrown lookup leaves viewDownloadsIntent null, and then
            // nothing is started.
            viewDownloadsIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } catch (Exception e) { /* NOP */ }
        if (viewDownloadsIntent != null) {
            viewDownloadsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(viewDownloadsIntent);
        }
    }
}
