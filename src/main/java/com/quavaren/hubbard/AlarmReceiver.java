/*
 * Handles a fired alarm broadcast. Unless the device is in car UI mode, it resolves the app's own
 * launch intent, takes a wake lock, and writes the alarm time into that intent. It then reads the
 * alarm sound and advances the alarm state through AlarmManager, starts streaming the sound with
 * MediaService, and brings the launch activity to the front. AlarmWakeLock keeps one static wake
 * lock that lasts across broadcasts until release() clears it or its one-minute timeout ends it.
 */
package com.quavaren.hubbard;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;

import com.quavaren.hubbard.data.AlarmAudio;
import com.quavaren.hubbard.util.AlarmManager;
import com.quavaren.media.MediaService;

import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Extra key under which the launch intent carries the alarm time as a zero-padded "HH:mm"
     * string.
     */
    public static final String EXTRA_ALARM_TIME = "com.quavaren.hubbard.ALARM_TIME";

    @Override
    public void onReceive(Context context, Intent intent) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // In car mode the whole alarm is skipped. A missing UiModeManager is treated as not being
        // in car mode.
        if (uiModeManager == null || uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_CAR) {
            Intent startIntent = null;
            try {
                // Any lookup failure is swallowed. A null intent then ends handling before the
                // wake lock is taken or the alarm state changes.
                startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            } catch (Exception ex) {
                // Ignore!
            }
            if (startIntent == null) {
                return;
            }

            AlarmWakeLock.acquire(context);

            AlarmManager manager = new AlarmManager(context);
            // For example, hour 7 and minute 5 give "07:05". Locale.US keeps the digits ASCII.
            startIntent.putExtra(EXTRA_ALARM_TIME, String.format(Locale.US, "%02d:%02d", manager.getAlarmHour(), manager.getAlarmMinutes()));

            AlarmAudio sound = manager.getSound();

            // This runs before the sound check, so the alarm state advances even when no sound is
            // set. In that case the activity is not started and the wake lock stays until its
            // timeout or release().
            manager.updateAfterAlarm();

            if (sound == null) {
                return;
            }

            MediaService.PlayStreamCommandBuilder builder = new MediaService.PlayStreamCommandBuilder(
                    context, Uri.parse(sound.link), sound.name);
            // An empty or null aacLink leaves the builder with only the main link.
            if (!TextUtils.isEmpty(sound.aacLink)) {
                builder.setAdtsStream(sound.aacLink);
            }
            builder.execute();

            // CLEAR_TOP removes activities above an existing instance of the launch activity.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(startIntent);
        }
    }


    public static class AlarmWakeLock {
        /**
         * Null means this class holds no lock object. It is static, so every receiver instance
         * shares it.
         */
        private static PowerManager.WakeLock __wakeLock;

        public static void acquire(Context context) {
            // A non-null field makes acquire do nothing, so later alarms take no new lock until
            // release() has cleared the field.
            if (__wakeLock == null) {
                PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    __wakeLock = powerManager.newWakeLock(
                            PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK,
                            AlarmWakeLock.class.getSimpleName());
                    // The 60000 ms timeout frees the lock even if release() is never called.
                    __wakeLock.acquire(60 * 1000L /*1 minute*/);
                }
            }
        }

        public static void release() {
            if (__wakeLock != null) {
                // A lock already freed by its timeout is not released again, but the field is
                // still cleared.
                if (__wakeLock.isHeld()) {
                    __wakeLock.release();
                }
                __wakeLock = null;
            }
        }
    }
}
