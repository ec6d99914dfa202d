/*
 * Stores a playback position per URL in a private SharedPreferences file. Unknown URLs read as 0,
 * and saving 0 deletes the entry instead of storing it.
 */
package com.quavaren.hubbard.player;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayPositionManagerImpl implements PlayPositionManager {
    private static final String PREFS_NAME = "playpositions";
    private final SharedPreferences _sharedPreferences;

    public PlayPositionManagerImpl(Context context) {
        _sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public int getPlayPosition(String url) {
        // A URL with no stored entry returns 0, the same value that setPlayPosition turns into a
        // removal.
        return _sharedPreferences.getInt(url, 0);
    }

    @Override
    public void setPlayPosition(String url, int position) {
        // A null URL is ignored, so nothing is written for it.
        if (url!=null) {
            // Removing the key for 0 keeps the file holding only nonzero positions; apply() writes
            // in the background.
            if (position == 0) {
                _sharedPreferences.edit().remove(url).apply();
            } else {
                _sharedPreferences.edit().putInt(url, position).apply();
            }
        }
    }
}
