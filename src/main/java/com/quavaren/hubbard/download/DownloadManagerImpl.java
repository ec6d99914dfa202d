/*
 * Tracks podcast episode downloads on top of the platform download service, keyed by each
 * episode's enclosure URI. Preferences hold two entries per download: the URI mapped to the system
 * download id, and the id as text mapped to the episode as JSON. _downloadsByUri mirrors the URI
 * entries in memory once the constructor has dropped failed downloads. Registering a listener puts
 * the id on _watchList, which a WatchThread polls; the thread posts progress, completion and
 * failure to WatchHandler, which calls the listener methods on the thread that built this object.
 * release() ends the polling.
 */
package com.quavaren.hubbard.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.collection.LongSparseArray;
import androidx.collection.SimpleArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.quavaren.hubbard.data.Podcast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DownloadManagerImpl implements DownloadManager {

    private static final String TAG = DownloadManagerImpl.class.getSimpleName();

    /**
     * Values of Message.what written by WatchHandler's send methods and switched on in
     * handleMessage.
     */
    private static final int MESSAGE_PROGRESS = 0;
    private static final int MESSAGE_COMPLETE = 1;
    private static final int MESSAGE_FAILED = 2;
    /**
     * Also opened by the static hasDownloads, so both read the same store.
     */
    private static final String PREFS_NAME = "downloads";
    /**
     * This key is neither all digits nor starts with http, so the constructor's cleanup and
     * hasDownloads both pass over it.
     */
    private static final String PREFS_MESSAGE_SHOWN = "MESSAGE_SHOWN";

    /**
     * Names downloaded files by the time of the request, down to the millisecond; Locale.US keeps
     * the digits ASCII whatever the device locale.
     */
    @NonNull
    private static final SimpleDateFormat FILENAME_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);

    @NonNull
    private final Context _context;

    @NonNull
    private final android.app.DownloadManager _downloadManager;

    @NonNull
    private final SharedPreferences _sharedPreferences;

    // For quick lookups by URI. Contents duplicate _sharedPreferences data
    @NonNull
    private final SimpleArrayMap<String, Long> _downloadsByUri = new SimpleArrayMap<>();

    /**
     * Listeners per enclosure URI. Entries are added together with the id on _watchList, and
     * removed when the download completes, fails, is removed or loses its last listener.
     */
    @NonNull
    private final SimpleArrayMap<String, List<DownloadListener>> _listenersByUri = new SimpleArrayMap<>();

    /**
     * Download ids being polled, each mapped to its enclosure URI. The handler callbacks use it to
     * find the URI and ignore ids no longer in it; WatchThread exits once it is empty.
     */
    @NonNull
    private final LongSparseArray<String> _watchList = new LongSparseArray<>();

    @NonNull
    private final WatchHandler _watchHandler;

    /**
     * Guards _watchList and _watchThread, which the poll thread reads while the caller's thread
     * changes them.
     */
    @NonNull
    private final Object _watchListLock = new Object();

    @NonNull
    private final Gson _gson;

    /**
     * The running poll thread, or null; set by startWatching and cleared by the thread itself as
     * it exits.
     */
    @Nullable
    private WatchThread _watchThread;

    public DownloadManagerImpl(@NonNull Context context) {
        _context = context;
        _downloadManager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        _sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        _gson = new GsonBuilder()
                .setFieldNamingStrategy(new BenNamingStrategy())
                .create();

        // Handler's no-argument constructor binds to the current thread's Looper, so this object
        // must be built on a thread that has one, and every listener call arrives on that thread.
        _watchHandler = new WatchHandler(this);

        // May be null when external storage is not available; creating the folder here gives
        // download() an existing destination directory.
        File downloadFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadFolder != null) {
            //noinspection ResultOfMethodCallIgnored
            downloadFolder.mkdirs();
        }

        // Clean and build our list of previous downloads
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        // Ids of downloads the system still holds and that did not fail; the preference pass below
        // checks URI keys against these.
        Set<Long> validDownloads = new ArraySet<>();
        Cursor c = _downloadManager.query(new android.app.DownloadManager.Query());
        try {
            if (c.moveToFirst()) {
                do {
                    Long id = c.getLong(c.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
                    String uri = c.getString(c.getColumnIndex(android.app.DownloadManager.COLUMN_URI));
                    int status = c.getInt(c.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));
                    // A failed download is deleted from the system and its cached episode JSON
                    // under the id key is dropped; its URI key goes in the pass below, since its
                    // id never enters validDownloads.
                    if (status == android.app.DownloadManager.STATUS_FAILED) {
                        _downloadManager.remove(id);
                        editor.remove(id.toString());
                    } else {
                        // Indexed by the URI the system recorded for the request, which download()
                        // set to the enclosure URI.
                        _downloadsByUri.put(uri, id);
                        validDownloads.add(id);
                    }
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        // Refresh our index by URL from existing shared preference entries,
        // but only where they match an existing download
        String[] downloadUris = new ArraySet<>(_sharedPreferences.getAll().keySet()).toArray(new String[0]);
        for (String uri : downloadUris) {
            // Only the URI keys written by download() start with http; the digit id keys and the
            // message flag are left alone.
            if (uri.startsWith("http")) {
                Long id = _sharedPreferences.getLong(uri, 0);
                if (validDownloads.contains(id) && !_downloadsByUri.containsKey(uri)) {
                    _downloadsByUri.put(uri, id);
                } else {
                    editor.remove(uri);
                }
            }
        }

        // One apply commits the removals from both passes together, written asynchronously.
        editor.apply();
    }

    /**
     * Reports whether any key is all digits, that is, a cached episode stored under a download id.
     * It reads only the preferences without querying the system, and needs no instance.
     */
    public static boolean hasDownloads(@NonNull Context context) {
        for (String key : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getAll().keySet()) {
            if (key.matches("^\\d+$")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the system for the live status of the download recorded for the URI. A URI with no id,
     * or an id the system no longer lists, gives STATUS_NONE.
     */
    @Override
    public @DownloadStatus int getStatus(@NonNull String uri) {
        Long id = _downloadsByUri.get(uri);
        if (id != null) {
            Cursor c = _downloadManager.query(new android.app.DownloadManager.Query().setFilterById(id));
            try {
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));
                    // Successful maps to complete; failed is cleaned up and leaves the switch to
                    // return STATUS_NONE; every other system status, such as pending, running or
                    // paused, counts as in progress.
                    switch (status) {
                        case android.app.DownloadManager.STATUS_SUCCESSFUL:
                            return STATUS_COMPLETE;
                        case android.app.DownloadManager.STATUS_FAILED:
                            _downloadManager.remove(id);
                            _downloadsByUri.remove(uri);
                            // Both preference keys go, and with the index entry gone a later
                            // download() of the URI enqueues afresh.
                            _sharedPreferences.edit().remove(id.toString()).remove(uri).apply();
                            break;
                        default:
                            return STATUS_IN_PROGRESS;
                    }
                }
            } finally {
                c.close();
            }
        }

        return STATUS_NONE;
    }

    /**
     * Returns the system's local URI string for the file only once the download has succeeded;
     * while pending, after failure or for an unknown URI it returns null.
     */
    @Override
    public @Nullable String getLocalUri(@NonNull String originalUri) {
        Long id = _downloadsByUri.get(originalUri);
        if (id != null) {
            Cursor c = _downloadManager.query(new android.app.DownloadManager.Query()
                    .setFilterById(id)
                    .setFilterByStatus(android.app.DownloadManager.STATUS_SUCCESSFUL));
            try {
                if (c.moveToFirst()) {
                    return c.getString(c.getColumnIndex(android.app.DownloadManager.COLUMN_LOCAL_URI));
                }
            } finally {
                c.close();
            }
        }

        return null;
    }

    /**
     * Does nothing for a URI without a recorded download. Listeners of the removed download get no
     * completion or failure call.
     */
    @Override
    public void remove(@NonNull String uri) {
        Long id = _downloadsByUri.get(uri);
        if (id != null) {
            _downloadManager.remove(id);
            _downloadsByUri.remove(uri);
            // Only the id key is removed here. The URI key is dropped on the next construction,
            // because its id no longer exists. Its listeners and watching end with it.
            _sharedPreferences.edit().remove(id.toString()).apply();
            synchronized (_watchListLock) {
                _watchList.remove(id);
            }
            _listenersByUri.remove(uri);
        }
    }

    /**
     * Enqueues the enclosure once per URI. A URI already in the index, in progress or complete, is
     * not downloaded again; the call then only attaches the listener.
     */
    @Override
    public void download(@NonNull Podcast.Episode episode, @NonNull String feedUrl, @Nullable DownloadListener listener) {
        Long id;
        String uri = episode.getEnclosure();
        if ((id = _downloadsByUri.get(uri)) == null) {
            // The cached copy adds the feed URL and the current time in milliseconds, and is what
            // getEpisodes later returns from the id key.
            Podcast.Episode episodeForCache = new Podcast.Episode(episode.getTitle(), episode.getPubDate(), episode.getDescription(),
                    feedUrl, episode.getEnclosure(), System.currentTimeMillis());
            String cache = _gson.toJson(episodeForCache);

            // Saved under the app's own external downloads folder created in the constructor, with
            // a notification visible while it runs.
            String fileName = FILENAME_FORMAT.format(new Date()) + ".mp3";
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(uri))
                    .setDestinationInExternalFilesDir(_context, Environment.DIRECTORY_DOWNLOADS, fileName)
                    .setMimeType("audio/mpeg")
                    .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setTitle(episode.getTitle());
            // The system returns the new download's id, which keys the poll, the index and both
            // preference entries.
            id = _downloadManager.enqueue(request);

            _downloadsByUri.put(uri, id);
            // URI to id, and id to episode JSON: the constructor rebuilds the index from the
            // first, and getEpisodes reads the second.
            _sharedPreferences.edit()
                    .putString(id.toString(), cache)
                    .putLong(uri, id)
                    .apply();
        }

        // Listener is optional
        if (listener != null) {
            List<DownloadListener> listeners = _listenersByUri.get(uri);
            // An existing list means the id is already on _watchList, so only the listener is
            // added; the same listener added twice is called twice.
            if (listeners != null) {
                listeners.add(listener);
            } else {
                listeners = new ArrayList<>(1);
                listeners.add(listener);
                _listenersByUri.put(uri, listeners);

                synchronized (_watchListLock) {
                    // The thread is started only when the list goes from empty to one id; with
                    // more ids, a running thread picks the new one up on its next pass. The lock
                    // is reentrant, so startWatching can take it again.
                    _watchList.put(id, uri);
                    if (_watchList.size() == 1) {
                        startWatching();
                    }
                }
            }
        }
    }

    @Override
    public void cancelListener(@NonNull String uri, @Nullable DownloadListener listener) {
        List<DownloadListener> listeners = _listenersByUri.get(uri);
        if (listeners != null) {
            // Removes one occurrence of the listener; a listener not in the list changes nothing.
            listeners.remove(listener);
            if (listeners.size() == 0) {
                // Dropped, so that the next listener for this URI starts the watching again.
                _listenersByUri.remove(uri);
                Long id = _downloadsByUri.get(uri);
                if (id != null) {
                    synchronized (_watchListLock) {
                        // With _watchList empty, the poll thread finds no ids on its next pass and
                        // ends on its own.
                        _watchList.remove(id);
                    }
                }
            }
        }
    }

    /**
     * Builds episodes from the cached JSON of every indexed download, which includes downloads
     * still in progress. Ids with no cache, or with JSON that does not parse, are left out, so the
     * list can be shorter than the index.
     */
    @NonNull
    @Override
    public List<Podcast.Episode> getEpisodes() {
        int size = _downloadsByUri.size();
        List<Podcast.Episode> episodes = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            long id = _downloadsByUri.valueAt(i);
            String cached = _sharedPreferences.getString(String.valueOf(id), null);
            Podcast.Episode episode = null;
            if (cached != null) try {
                episode = _gson.fromJson(cached, Podcast.Episode.class);
            } catch (JsonSyntaxException e) { /* NOP */ }

            if (episode != null) {
                episodes.add(episode);
            }
        }

        return episodes;
    }

    @Override
    public boolean hasShownFirstDownloadMessage() {
        return _sharedPreferences.getBoolean(PREFS_MESSAGE_SHOWN, false);
    }

    @Override
    public void setFirstDownloadMessageShown() {
        _sharedPreferences.edit().putBoolean(PREFS_MESSAGE_SHOWN, true).apply();
    }

    /**
     * Stops polling and drops every listener, but only while a poll thread exists; otherwise it
     * changes nothing. Messages already posted find no URI in _watchList and are ignored.
     */
    public void release() {
        synchronized (_watchListLock) {
            if (_watchThread != null) {
                _watchList.clear();
                _watchThread.interrupt();
                _listenersByUri.clear();
            }
        }
    }

    /**
     * Replaces any running poll thread with a new one.
     */
    private void startWatching() {
        WatchThread thread;
        synchronized (_watchListLock) {
            if (_watchThread != null) {
                // An old thread can still be running if the list emptied and refilled before it
                // noticed; interrupting it keeps a single thread polling.
                _watchThread.interrupt();
            }
            thread = _watchThread = new WatchThread();
        }

        // Started outside the lock; the local copy makes sure the thread started is the one just
        // created, even if _watchThread changes meanwhile.
        thread.start();
    }

    /**
     * Runs on the handler's thread. Ids no longer on _watchList, after a cancel, removal or
     * release, are dropped without a call.
     */
    private void onProgressUpdate(Long id, int bytesSoFar, int totalBytes) {
        String uri = _watchList.get(id);
        if (uri != null) {
            List<DownloadListener> listeners = _listenersByUri.get(uri);
            if (listeners != null) {
                for (DownloadListener listener : listeners) {
                    listener.onProgressUpdate(uri, bytesSoFar, totalBytes);
                }
            }
        }
    }

    /**
     * Notifies, then stops watching the id and drops its listeners, while keeping the index and
     * preference entries so getLocalUri and getEpisodes still find the download.
     */
    private void onCompleted(@NonNull Long id) {
        // The poll thread can report the same completion several times before this runs; after the
        // first, the id is gone from _watchList and later messages do nothing.
        String uri = _watchList.get(id);
        if (uri != null) {
            List<DownloadListener> listeners = _listenersByUri.get(uri);
            if (listeners != null) {
                for (DownloadListener listener : listeners) {
                    listener.onComplete(uri);
                }
            }
            synchronized (_watchListLock) {
                _watchList.remove(id);
            }
            _listenersByUri.remove(uri);
        }
    }

    /**
     * Notifies the listeners, then deletes the download everywhere, as getStatus does for a
     * failure, so the URI can be downloaded again.
     */
    private void onFailed(@NonNull Long id) {
        String uri = _watchList.get(id);
        if (uri != null) {
            List<DownloadListener> listeners = _listenersByUri.get(uri);
            if (listeners != null) {
                for (DownloadListener listener : listeners) {
                    listener.onFailure(uri);
                }
            }
            synchronized (_watchListLock) {
                _watchList.remove(id);
            }
            _listenersByUri.remove(uri);

            _downloadManager.remove(id);
            _downloadsByUri.remove(uri);
            _sharedPreferences.edit()
                    .remove(id.toString())
                    .remove(uri)
                    .apply();
        }
    }

    /**
     * Static and holding the manager explicitly; it moves poll results from WatchThread onto the
     * Looper thread captured at construction.
     */
    private static class WatchHandler extends Handler {

        @NonNull
        private final DownloadManagerImpl _downloadManager;

        WatchHandler(@NonNull DownloadManagerImpl downloadManager) {
            _downloadManager = downloadManager;
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj carries the boxed download id; unknown what values are ignored.
            switch (msg.what) {
                case MESSAGE_PROGRESS:
                    _downloadManager.onProgressUpdate((Long) msg.obj, msg.arg1, msg.arg2);
                    break;
                case MESSAGE_COMPLETE:
                    _downloadManager.onCompleted((Long) msg.obj);
                    break;
                case MESSAGE_FAILED:
                    _downloadManager.onFailed((Long) msg.obj);
                    break;
            }
        }

        /**
         * Bytes so far and total travel in arg1 and arg2, the id in obj.
         */
        void sendProgressUpdate(Long id, int bytesSoFar, int totalBytes) {
            sendMessage(obtainMessage(MESSAGE_PROGRESS, bytesSoFar, totalBytes, id));
        }

        void sendCompleted(Long id) {
            sendMessage(obtainMessage(MESSAGE_COMPLETE, id));
        }

        void sendFailed(Long id) {
            sendMessage(obtainMessage(MESSAGE_FAILED, id));
        }
    }

    /**
     * Inner class so it can read _watchList, _downloadManager and _watchHandler; it never calls
     * listeners itself and only posts messages.
     */
    private class WatchThread extends Thread {

        WatchThread() {
            super(WatchThread.class.getName());
        }

        @Override
        public void run() {
            long[] ids = null;
            boolean hasIds = true;

            // Runs until the watch list is found empty, the thread is interrupted, or its sleep is
            // interrupted.
            while (hasIds && !isInterrupted()) {
                synchronized (_watchListLock) {
                    // Snapshots the ids under the lock, so the system query below runs without
                    // holding it.
                    int size = _watchList.size();
                    // Reuses the array while the count is unchanged. For example, ids 7 and 9 give
                    // {7, 9}; once 9 finishes and is removed, the next pass allocates an array of
                    // one.
                    if (ids == null || ids.length != size) {
                        ids = new long[size];
                    }
                    for (int i = 0; i < size; i++) {
                        ids[i] = _watchList.keyAt(i);
                    }
                }

                if (ids.length != 0) {
                    android.app.DownloadManager.Query query = new android.app.DownloadManager.Query().setFilterById(ids);
                    Cursor c = _downloadManager.query(query);
                    try {
                        if (c.moveToFirst()) {
                            do {
                                Long id = c.getLong(c.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
                                int status = c.getInt(c.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));
                                // Successful and failed statuses end the watch in the handler; any
                                // other status reports the bytes so far.
                                if (status == android.app.DownloadManager.STATUS_SUCCESSFUL) {
                                    _watchHandler.sendCompleted(id);
                                } else if (status == android.app.DownloadManager.STATUS_FAILED) {
                                    _watchHandler.sendFailed(id);
                                } else {
                                    int bytesSoFar = c.getInt(c.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    int totalBytes = c.getInt(c.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                    _watchHandler.sendProgressUpdate(id, bytesSoFar, totalBytes);
                                }
                            } while (c.moveToNext());
                        }
                    } finally {
                        c.close();
                    }

                    // Wait a bit before checking again
                    try {
                        // Polls again after 10 ms, so progress can be posted about a hundred times
                        // a second per download.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "Watching thread interrupted: " + e.getMessage(), e);
                        // An interrupt from startWatching or release ends the loop here.
                        hasIds = false;
                    }
                } else {
                    // No ids to watch for, we're done!
                    hasIds = false;
                }
            }

            synchronized (_watchListLock) {
                // startWatching may already have set a replacement thread; clearing only this
                // thread's own reference keeps it.
                if (_watchThread == this) {
                    _watchThread = null;
                }
            }
        }
    }
}
