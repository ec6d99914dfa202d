/*
 * Keeps the recent playlist of each stream in memory, keyed by the stream ID as a string, and
 * mirrors every list in a private SharedPreferences file as a JSON array. The single instance
 * loads and sorts all stored lists once, in its constructor, and drops keys whose JSON cannot be
 * parsed. addToPlaylist puts the newest item at the front, trims the list to 25 entries, saves it
 * and sends a local broadcast. The int overloads treat stream ID 0 as "every stream". For 0, the
 * getters merge and sort all lists, and removeEmptyAd searches every stream.
 */
package com.quavaren.media;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SongManager {

	public final static String ACTION_PLAYLIST_CHANGED = "com.quavaren.media.ACTION_PLAYLIST_CHANGED";
    public final static String PLAYLIST_URI_SCHEME = "quavaren-playlist";

	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a half-built
	 * instance to another thread.
	 */
	private static volatile SongManager instance;

	private static final String TAG = SongManager.class.getSimpleName();

	private static final String PLAYLIST_PREFS_NAME = "playlist";
	private static final int PLAYLIST_MAX_ITEMS = 25;

	/**
	 * Each value is the live list for one stream. addToPlaylist inserts at index 0, so items added
	 * since loading sit ahead of older ones.
	 */
	private final HashMap<String, ArrayList<PlaylistItem>> _playlists;
	private final SharedPreferences _playlistPreferences;
	private final LocalBroadcastManager _broadcastManager;

	/**
	 * Only the context passed on the first call is used; later contexts are ignored once the
	 * instance exists.
	 */
	public static SongManager getInstance(Context context) {
		if (instance == null) {
			synchronized (SongManager.class) {
				if (instance == null) {
					instance = new SongManager(context);
				}
			}
		}
		return instance;
	}

	private SongManager(Context context) {
		_broadcastManager = LocalBroadcastManager.getInstance(context);
		_playlistPreferences = context.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        ArrayList<String> remove = new ArrayList<>();

        @SuppressWarnings("unchecked")
        Map<String, String> playlists = (Map<String, String>) _playlistPreferences.getAll();
        _playlists = new HashMap<>(playlists.size());

        for (String key : playlists.keySet()) {
            String json = playlists.get(key);
            try {
                JSONArray jsonArray = new JSONArray(json);
                ArrayList<PlaylistItem> playlist = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Items for which fromJson returns null are skipped one by one, but a
                    // JSONException from any element ends up in the catch below and discards the
                    // whole stream's list.
                    PlaylistItem item = PlaylistItem.fromJson(jsonArray.getJSONObject(i));
                    if (item != null) {
                        playlist.add(item);
                    }
                }
                Collections.sort(playlist);
                _playlists.put(key, playlist);
            } catch (JSONException e) {
                remove.add(key);
            }
        }

        if (remove.size() > 0) {
            // Remove invalid playlist keys.
            SharedPreferences.Editor editor = _playlistPreferences.edit();
            for (String key : remove) {
                editor.remove(key);
            }
            editor.apply();
        }
	}

	public ArrayList<Song> getPlaylist(String streamId) {
        // An unknown stream yields null from the map, which filterSongPlaylist turns into an empty
        // list.
        return filterSongPlaylist(_playlists.get(streamId));
    }

    public ArrayList<Song> getPlaylist(int streamId) {
        if (streamId != 0) {
            return getPlaylist(String.valueOf(streamId));
        }

        ArrayList<Song> playlist = new ArrayList<>();
        for (ArrayList<PlaylistItem> songs : _playlists.values()) {
            playlist.addAll(filterSongPlaylist(songs));
        }

        Collections.sort(playlist);
        return playlist;
    }

    public ArrayList<PlaylistItem> getPlaylistItems(String streamId) {
        if (_playlists.containsKey(streamId)) {
            // This is the stored list itself, so changes made by the caller alter the in-memory
            // playlist. They reach storage only through savePlaylist(streamId).
            return _playlists.get(streamId);
        } else {
            // This fresh empty list is not put in the map, so adding to it has no effect on the
            // playlists.
            return new ArrayList<>(0);
        }
    }

    public ArrayList<PlaylistItem> getPlaylistItems(int streamId) {
        if (streamId != 0) {
            return getPlaylistItems(String.valueOf(streamId));
        }

        ArrayList<PlaylistItem> playlistItems = new ArrayList<>();
        for (ArrayList<PlaylistItem> playlist : _playlists.values()) {
            playlistItems.addAll(playlist);
        }

        Collections.sort(playlistItems);
        return playlistItems;
    }

	public void addToPlaylist(String streamId, PlaylistItem item) {
		ArrayList<PlaylistItem> playlist = _playlists.get(streamId);
		if (playlist == null) {
			playlist = new ArrayList<>(PLAYLIST_MAX_ITEMS + 1);
			_playlists.put(streamId, playlist);
		}

		// Only the head is checked. Re-adding the item that is already first is ignored, with no
		// save and no broadcast. An equal item further down is added again.
		if (playlist.size() == 0 || !item.equals(playlist.get(0))) {
			playlist.add(0, item);
			int size;
			// Example: a full list of 25 grows to 26 on insert, and the loop removes index 25, the
			// oldest tail entry.
			while ((size = playlist.size()) > PLAYLIST_MAX_ITEMS) {
				playlist.remove(size - 1);
			}
			savePlaylist(streamId, playlist);

			Log.d(TAG, "About to broadcast: " + Uri.fromParts(PLAYLIST_URI_SCHEME, streamId, null));
            // The data Uri, e.g. "quavaren-playlist:123", lets receivers filter by stream. It is
            // sent only when the list changed.
            _broadcastManager.sendBroadcast(
                    new Intent(ACTION_PLAYLIST_CHANGED, Uri.fromParts(PLAYLIST_URI_SCHEME, streamId, null)));
		}
	}

    public void addToPlaylist(int streamId, PlaylistItem item) {
        addToPlaylist(String.valueOf(streamId), item);
    }

    public boolean removeEmptyAd(String streamId, PlaylistItem item) {
        // Only the two ad types are removable here. Any other item falls through to the log line
        // and returns false.
        if ((item instanceof TritonAd || item instanceof DfpAd)) {
            ArrayList<PlaylistItem> playlist = _playlists.get(streamId);
            if (playlist != null) {
                // Removal matches by equals. For a TritonAd that means an equal cue point,
                // whatever the play time or stream.
                if (playlist.remove(item)) {
                    Log.d(TAG, "removing empty ad from stream " + streamId + ": " + item.getPlayedAt());
                    savePlaylist(streamId, playlist);
                    return true;
                }
            }
        }
        Log.d(TAG, "did not remove empty ad from stream " + streamId + ": " + item.getPlayedAt());
        return false;
    }

    /**
     * With 0 the owning stream is unknown, so each stream is tried in map order until one removal
     * succeeds.
     */
    public void removeEmptyAd(int streamId, PlaylistItem item) {
        if (streamId != 0) {
            removeEmptyAd(String.valueOf(streamId), item);
        } else {
            // We don't know which stream the ad was in. Stop on first encountered to save processing.
            for (String id : _playlists.keySet()) {
                if (removeEmptyAd(id, item)) {
                    break;
                }
            }
        }
    }

	public void savePlaylist(String streamId) {
		ArrayList<PlaylistItem> playlist = _playlists.get(streamId);
		if (playlist != null) {
			savePlaylist(streamId, playlist);
		}
	}

	public void savePlaylist(int streamId) {
	    savePlaylist(String.valueOf(streamId));
    }

	/**
	 * Items whose serialization throws are left out silently. The array replaces the key's whole
	 * stored value, and apply writes it to disk asynchronously.
	 */
	private void savePlaylist(String streamId, ArrayList<PlaylistItem> playlist) {
		JSONArray playlistArray = new JSONArray();
		for (PlaylistItem song : playlist) {
			try {
				playlistArray.put(song.toJsonWithType());
			} catch (JSONException e) {/* noop */}
		}
		_playlistPreferences.edit().putString(streamId, playlistArray.toString()).apply();
	}

	private static ArrayList<Song> filterSongPlaylist(List<PlaylistItem> items) {
	    if (items == null || items.size() == 0) {
	        return new ArrayList<>(0);
        }

        ArrayList<Song> songs = new ArrayList<>(items.size());
	    for (PlaylistItem item : items) {
	        if (item instanceof Song) {
	            songs.add((Song) item);
            }
        }

        return songs;
    }
}
