/*
 * Records per notification id whether it has been viewed and whether it has been seen, as two
 * separate boolean flags in one SharedPreferences file, keyed "v" plus id and "s" plus id. Flags
 * are only ever set to true, in batches, and a missing key reads as false.
 */
package com.quavaren.hubbard.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

public class NotificationTracker {

    private static final String PREFS_NAME = "notification_status";

    private final SharedPreferences sharedPreferences;

    public NotificationTracker(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
    }

    public boolean isViewed(int id) {
        return sharedPreferences.getBoolean("v" + id, false);
    }

    public boolean isSeen(int id) {
        return sharedPreferences.getBoolean("s" + id, false);
    }

    public void setViewed(List<Integer> ids) {
        // One editor per batch and a single apply, so all ids are written together; apply updates
        // the in-memory values at once and writes to disk in the background, and an empty list
        // writes nothing.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Integer id : ids) {
            editor.putBoolean("v" + id, true);
        }
        editor.apply();
    }

    public void setSeen(List<Integer> ids) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Integer id : ids) {
            editor.putBoolean("s" + id, true);
        }
        editor.apply();
    }
}
