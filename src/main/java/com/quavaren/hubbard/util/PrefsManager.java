/*
 * Reads and writes a few app values in one private preferences file: the GCM token and whether it
 * reached the server, the device id given while logged out, the analytics switch, and the set of
 * promos already seen. Each getter falls back to a fixed default when its key is missing. Every
 * setter writes with apply, which updates memory at once and the disk in the background, so a read
 * right after a set sees the new value.
 */
package com.quavaren.hubbard.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's own settings and device state, kept in one preferences file.
 */
public class PrefsManager {
    /**
     * Renaming this file or any key below hides the stored values, because reads then fall back to
     * their defaults.
     */
    private static final String PREFS_NAME = "hubbard";
    private static final String GCM_TOKEN = "gcmToken";
    private static final String TOKEN_SENT = "tokenSentToServer";
    private static final String NON_LOGGED_IN_UUID = "nonLoggedInUuid";
    private static final String ANALYTICS_ENABLED = "analyticsEnabled";
    private static final String PROMOS_SEEN = "promosSeen";

    private final SharedPreferences _sharedPreferences;

    public PrefsManager(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        _sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getGcmToken() {
        // Null until a token has been stored.
        return _sharedPreferences.getString(GCM_TOKEN, null);
    }

    public void setGcmToken(String token) {
        _sharedPreferences.edit().putString(GCM_TOKEN, token).apply();
    }

    public boolean isTokenSentToServer() {
        // False when never set, so a fresh install treats the token as not yet sent.
        return _sharedPreferences.getBoolean(TOKEN_SENT, false);
    }

    public void setTokenSentToServer(boolean sent) {
        _sharedPreferences.edit().putBoolean(TOKEN_SENT, sent).apply();
    }

    /**
     * The id the server gave this device while nobody was logged in; null until a ping returns one.
     */
    public String getNonLoggedInUuid() {
        return _sharedPreferences.getString(NON_LOGGED_IN_UUID, null);
    }

    public void setNonLoggedInUuid(String uuid) {
        _sharedPreferences.edit().putString(NON_LOGGED_IN_UUID, uuid).apply();
    }

    /**
     * On until the user turns analytics off.
     */
    public boolean isAnalyticsEnabled() {
        return _sharedPreferences.getBoolean(ANALYTICS_ENABLED, true);
    }

    public void setAnalyticsEnabled(boolean enabled) {
        _sharedPreferences.edit().putBoolean(ANALYTICS_ENABLED, enabled).apply();
    }

    public boolean isPromoSeen(int promoId) {
        // Ids are stored as decimal strings, so promo 7 is looked up as 7 in text form. With no
        // set saved yet, the empty default answers false.
        return _sharedPreferences.getStringSet(PROMOS_SEEN, Collections.emptySet()).contains(String.valueOf(promoId));
    }

    public void setPromoSeen(int promoId) {
        // The set that getStringSet returns must not be changed in place, so it is copied before
        // the new id is added. Adding an id already present leaves the set as it was.
        Set<String> seen = new HashSet<>(_sharedPreferences.getStringSet(PROMOS_SEEN, Collections.emptySet()));
        seen.add(String.valueOf(promoId));
        _sharedPreferences.edit().putStringSet(PROMOS_SEEN, seen).apply();
    }
}
