/*
 * Publishes a live stream and podcast feeds to media browser clients, and turns their play and
 * voice search requests into commands for MediaService. onCreate starts and binds MediaService,
 * listens for its playback broadcasts and loads the app config from memory, cache or network. The
 * config builds the root items and one PodcastRequestHandler per podcast. Browse results that
 * arrive before their data are detached and answered once the config or feed loads. Episode media
 * IDs carry the podcast URL hash and episode index, which playPodcastEpisode parses back into a
 * handler and an episode.
 */
package com.quavaren.hubbard.auto;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quavaren.hubbard.HubbardApplication;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.data.AppConfig;
import com.quavaren.hubbard.data.Podcast;
import com.quavaren.hubbard.data.PodcastInfo;
import com.quavaren.hubbard.download.DownloadManagerImpl;
import com.quavaren.hubbard.player.PlayPositionManager;
import com.quavaren.hubbard.player.PlayPositionManagerImpl;
import com.quavaren.hubbard.podcast.PodcastCacheProvider;
import com.quavaren.hubbard.util.PrefsManager;
import com.quavaren.media.MediaService;
import com.quavaren.media.MediaSessionDelegate;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Acts as listener and error listener for its own config request, so the Volley callbacks below
 * are the only way a network-loaded config reaches the root items.
 */
public class HubbardMediaBrowserService extends MediaBrowserServiceCompat
        implements Response.Listener<AppConfig>, Response.ErrorListener {

    private static final String TAG = HubbardMediaBrowserService.class.getSimpleName();

    /**
     * Media IDs form a small scheme: the root, a browsable podcast menu, a podcast prefix followed
     * by a URL hash, an episode prefix followed by "hash.index", and the single live stream.
     */
    private static final String MEDIA_ID_ROOT = "hubbard.root";
    private static final String MEDIA_ID_PODCAST_MENU = "hubbard.podcast.MENU";
    private static final String MEDIA_ID_PODCAST = "hubbard.podcast.";
    private static final String MEDIA_ID_EPISODE = "hubbard.episode.";
    private static final String MEDIA_ID_STREAM = "hubbard.stream";

    /**
     * Query parameters appended to both live stream URLs by createUriWithStreamParams.
     */
    private static final String STREAM_PARAM_DIST = "dist";
    private static final String STREAM_PARAM_TTAG = "ttag";
    private static final String STREAM_VALUE_DIST = "hubbard";
    private static final String STREAM_VALUE_TTAG = "android";

    /**
     * Every client gets this same root, whatever package or hints it sends.
     */
    private final BrowserRoot _browserRoot = new BrowserRoot(MEDIA_ID_ROOT, null);
    private final ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The session token can only be set once the bound MediaService exists, so browsing
            // clients get a session only after this callback runs.
            _mediaService = ((MediaService.LocalBinder) service).getService();
            _mediaService.setMediaSessionDelegate(new HubbardMediaSessionDelegate());
            setSessionToken(_mediaService.getSessionToken());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaching the delegate stops a dropped service from calling back into this one;
            // later play requests then return early on the null check.
            if (_mediaService != null) {
                _mediaService.setMediaSessionDelegate(null);
                _mediaService = null;
            }
        }
    };
    /**
     * Reacts to MediaService playback broadcasts. It does two jobs: applying a saved episode
     * position once playback starts, and retrying the live stream without the AAC variant after an
     * error.
     */
    private final BroadcastReceiver _mediaBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts that arrive before the service connects, or after it disconnects, are
            // ignored.
            if (action == null || _mediaService == null) {
                return;
            }

            switch (action) {
                case MediaService.ACTION_PLAYING:
                    // The pending seek applies only if the remote URL now playing is the enclosure
                    // of the episode chosen last. A broadcast for other media leaves _seekOnPlay
                    // waiting.
                    if (_episode != null && _episode.getEnclosure().equals(_mediaService.getOriginalRemoteStreamUrl())) {
                        // Zero means no pending seek. Clearing it after seeking keeps later
                        // PLAYING broadcasts, such as after a resume, from jumping back to the
                        // saved position.
                        if (_seekOnPlay != 0) {
                            _mediaService.seekTo(_seekOnPlay);
                            _seekOnPlay = 0;
                        }
                    }
                    break;

                case MediaService.ACTION_PAUSED:
                case MediaService.ACTION_STOPPED:
                    if (MediaService.StreamType.LIVE_STREAM.toString().equals(intent.getStringExtra(MediaService.EXTRA_STREAM_TYPE))) {
                        // The retry happens only once. playStream(true) sends no AAC URL and
                        // leaves _originalPlayStarted false, so an error on the fallback stream
                        // does not retry again.
                        if (intent.getBooleanExtra(MediaService.EXTRA_WAS_ERROR, false) && _originalPlayStarted) {
                            playStream(true);
                        }

                        _originalPlayStarted = false;
                    }
                    break;
            }
        }
    };

    private RequestQueue _requestQueue;

    private AppConfig _appConfig;
    /**
     * Maps a podcast URL hashCode to its handler, matching the number inside podcast and episode
     * media IDs. It starts empty, so lookups made before the config loads find nothing and answer
     * with empty lists.
     */
    private SparseArrayCompat<PodcastRequestHandler> _podcastHandlerMap = new SparseArrayCompat<>(0);
    /**
     * Same handlers in config order; searchForTitle walks this order, so earlier podcasts win
     * ties.
     */
    private List<PodcastRequestHandler> _podcastHandlers;
    /**
     * Null until a config is built; onLoadChildren uses null to decide whether a root request must
     * wait.
     */
    private List<MediaBrowserCompat.MediaItem> _rootChildren;
    private List<MediaBrowserCompat.MediaItem> _podcastChildren;
    /**
     * Root requests detached while the config loads; emptied by sendRootResultIfWaiting.
     */
    private final List<Result<List<MediaBrowserCompat.MediaItem>>> _rootResults = new ArrayList<>();

    private Tracker _googleTracker;
    private MediaService _mediaService;
    private DownloadManagerImpl _downloadManager;
    private PlayPositionManager _playPositionManager;
    /**
     * Episode last chosen for playback, or null once the live stream is chosen. Its enclosure is
     * compared with the playing URL before a seek.
     */
    private Podcast.Episode _episode;
    /**
     * True while the live stream is playing with an AAC URL supplied, meaning an error may still
     * fall back to the plain stream.
     */
    private boolean _originalPlayStarted;
    /**
     * Saved position to seek to once the chosen episode reports PLAYING, in whatever unit
     * PlayPositionManager returns.
     */
    private int _seekOnPlay;

    @Override
    public void onCreate() {
        super.onCreate();

        Intent intent = new Intent(this, MediaService.class);
        // The service is started as well as bound, so it is not tied only to this binding.
        MediaService.safeStart(this);
        bindService(intent, _mediaServiceConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaService.ACTION_PLAYING);
        filter.addAction(MediaService.ACTION_PAUSED);
        filter.addAction(MediaService.ACTION_STOPPED);
        LocalBroadcastManager.getInstance(this).registerReceiver(_mediaBroadcastReceiver, filter);

        // The application must implement VolleyProvider; the queue is needed by loadAppConfig and
        // by every PodcastRequestHandler.
        _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
        // Must run after the queue is set, since it may add a request to it.
        loadAppConfig();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(_mediaBroadcastReceiver);

        // Cancels both the config request and every feed request, since all of them are tagged
        // with this service.
        _requestQueue.cancelAll(this);

        if (_mediaService != null) {
            _mediaService.setMediaSessionDelegate(null);
            _mediaService = null;
        }
        // Bound in onCreate, so unbound even when the service never connected or has dropped.
        unbindService(_mediaServiceConnection);

        // Created lazily in playPodcastEpisode, so it may never exist.
        if (_downloadManager != null) {
            _downloadManager.release();
            _downloadManager = null;
        }
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return _browserRoot;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Unmatched parent IDs fall through every branch and send nothing.
        if (parentId.equals(MEDIA_ID_ROOT)) { // Load root

            // Until the config arrives each root result is detached and kept. onResponse or
            // onErrorResponse sends it through sendRootResultIfWaiting.
            if (_rootChildren != null) {
                result.sendResult(_rootChildren);
            } else {
                result.detach();
                _rootResults.add(result);
            }

        } else if (parentId.equals(MEDIA_ID_PODCAST_MENU)) { // Load podcast list

            // The menu item is only listed when the config has more than one podcast, and
            // buildRootChildren fills this list at the same moment.
            result.sendResult(_podcastChildren);

        } else if (parentId.startsWith(MEDIA_ID_PODCAST)) { // Load episodes list

            // Episode lists may be deferred until the feed arrives; see loadPodcastEpisodes.
            loadPodcastEpisodes(parentId, result);

        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppConfig cachedConfig = null;

        // A failed request can still carry a cached config; the wrapped cause is used for logging
        // so the real failure type picks the branch below.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse errorWithCache = (VolleyErrorWithCachedResponse) error;
            cachedConfig = (AppConfig) errorWithCache.response;
            error = (VolleyError) errorWithCache.getCause();
        }

        // -1 marks an error that came with no HTTP response, such as a timeout.
        int status = error.networkResponse != null ? error.networkResponse.statusCode : -1;

        if (error instanceof AuthFailureError) {
            Log.e(TAG, "Authentication Failure (" + status + "): " + error.getMessage(), error);
        } else if (error instanceof NoConnectionError) {
            Log.w(TAG, "Connection Failure: " + error.getMessage(), error);
            if (cachedConfig == null) {
                Log.e(TAG, "Offline and no cached data.");
            }
        } else if (error instanceof TimeoutError) {
            Log.w(TAG, "Connection Timeout: " + error.getMessage(), error);
            if (cachedConfig == null) {
                Log.e(TAG, "Offline and no cached data.");
            }
        } else {
            Log.e(TAG, error.getClass().getSimpleName() + " (" + status + "): " + error.getMessage(), error);
        }

        // A cached config is used like a fresh one, but unlike onResponse it is not handed to the
        // application.
        if (cachedConfig != null) {
            _appConfig = cachedConfig;
            buildRootChildren(cachedConfig);
        } else {
            // An empty, non-null list lets waiting and later root requests complete instead of
            // staying detached.
            _rootChildren = Collections.emptyList();
            MediaService.error(this, getString(R.string.auto_error_loading));
        }

        // Runs on both paths, so no detached root result is left hanging after the request ends.
        sendRootResultIfWaiting();
    }

    @Override
    public void onResponse(AppConfig response) {
        // Must be set before buildRootChildren, whose analytics setup reads _appConfig.
        _appConfig = response;

        ((HubbardApplication) getApplication()).setAppConfig(response, true);

        buildRootChildren(response);

        sendRootResultIfWaiting();
    }

    /**
     * Load episodes for the podcast with the ID specified by parentId. If its episodes are not
     * built yet, the result is detached until they are.
     *
     * @param parentId Parent ID with the podcast hash code following {@code "hubbard.podcast."}
     * @param result   Result to send items to
     */
    private void loadPodcastEpisodes(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        int hashCode;

        try {
            // The suffix may be negative, since hashCode can be; for example
            // "hubbard.podcast.-4821" gives -4821. Non-numeric suffixes end the browse with an
            // empty list.
            hashCode = Integer.parseInt(parentId.substring(MEDIA_ID_PODCAST.length()));
        } catch (NumberFormatException e) {
            Log.e(TAG, "NumberFormatException getting podcast ID from " + parentId);
            result.sendResult(Collections.<MediaBrowserCompat.MediaItem>emptyList());
            return;
        }

        // No handler matches if the ID predates a config rebuild, or if the config has not loaded.
        PodcastRequestHandler requestHandler = _podcastHandlerMap.get(hashCode);

        if (requestHandler == null) {
            Log.e(TAG, "No matching podcast for " + parentId);
            result.sendResult(Collections.<MediaBrowserCompat.MediaItem>emptyList());
            return;
        }

        requestHandler.loadEpisodes(result);
    }

    /**
     * Resolves a voice query to a media ID by case-insensitive substring match. It checks stream
     * titles, then podcast titles, then loaded episode titles. A title containing the whole query
     * returns at once. A title contained in the query is kept only as a fallback, and the first
     * such fallback wins. Returns null for an empty query or no match.
     */
    private String searchForTitle(String query) {
        if (TextUtils.isEmpty(query)) {
            return null;
        }

        String mediaId = null, lQuery = query.toLowerCase(Locale.US);

        if (_appConfig != null) {
            String stationName = _appConfig.getStationName().toLowerCase(Locale.US);
            String appName = getString(R.string.app_name).toLowerCase(Locale.US);
            String stream = getString(R.string.auto_play_live_stream).toLowerCase(Locale.US);

            // Example: the query "news" inside a station name "city news radio" returns the stream
            // at once. The query "play city news radio" contains that name, so the stream is only
            // recorded as a fallback.
            for (String lTitle : new String[]{stationName, appName, stream}) {
                if (lTitle.contains(lQuery)) {
                    return MEDIA_ID_STREAM;
                } else if (lQuery.contains(lTitle)) {
                    // Keep looking for a title that contains the whole query
                    mediaId = MEDIA_ID_STREAM;
                }
            }
        }

        if (_podcastHandlers != null) {
            for (PodcastRequestHandler handler : _podcastHandlers) {
                PodcastInfo info = handler.getInfo();
                String lTitle = info.getTitle().toLowerCase(Locale.US);

                if (lTitle.contains(lQuery)) {
                    // A podcast title match plays that podcast's first episode, index 0.
                    return getEpisodeMediaId(info, 0);
                } else if (mediaId == null && lQuery.contains(lTitle)) {
                    mediaId = getEpisodeMediaId(info, 0);
                }
            }

            for (PodcastRequestHandler handler : _podcastHandlers) {
                List<Podcast.Episode> episodes = handler.getEpisodes();

                // Feeds that have not loaded yet are skipped, so their episodes cannot match.
                if (episodes == null) {
                    continue;
                }

                int size = episodes.size();

                for (int i = 0; i < size; i++) {
                    String lTitle = episodes.get(i).getTitle().toLowerCase(Locale.US);

                    if (lTitle.contains(lQuery)) {
                        return getEpisodeMediaId(handler.getInfo(), i);
                    } else if (mediaId == null && lQuery.contains(lTitle)) {
                        mediaId = getEpisodeMediaId(handler.getInfo(), i);
                    }
                }
            }
        }

        return mediaId;
    }

    /**
     * Plays the live stream.
     */
    private void playStream(boolean forcePlayMp3) {
        // Cleared first, even if the call returns early, so no pending episode seek can fire
        // during stream playback.
        _episode = null;

        if (_mediaService == null || _appConfig == null) {
            return;
        }

        Uri streamUri = createUriWithStreamParams(_appConfig.getStream());
        Uri aacUri = null;
        // The first attempt also passes the AAC stream. Only this attempt arms the fallback retry
        // in the broadcast receiver.
        if (!forcePlayMp3) {
            aacUri = createUriWithStreamParams(_appConfig.getAacStream());
            _originalPlayStarted = true;
        }

        MediaService.PlayStreamCommandBuilder builder =
                new MediaService.PlayStreamCommandBuilder(this, streamUri, _appConfig.getStationName());
        if (aacUri != null) {
            builder.setAdtsStream(aacUri.toString());
        }
        builder.execute();
    }

    /**
     * Plays the episode with the hash code of the podcast and index of the specified episode.
     *
     * @param mediaId Unique ID for the episode
     */
    private void playPodcastEpisode(String mediaId) {
        if (_mediaService == null) {
            return;
        }

        // Example: "hubbard.episode.-4821.3" gives the parts "-4821" and "3". Any ID whose suffix
        // does not split into exactly two dot-separated parts is rejected.
        String[] idParts = mediaId.substring(MEDIA_ID_EPISODE.length()).split("\\.");
        if (idParts.length != 2) {
            Log.e(TAG, "Invalid number of parts getting podcast ID and episode index from " + mediaId);
            return;
        }

        int hashCode, episodeIndex;

        try {
            hashCode = Integer.parseInt(idParts[0]);
            episodeIndex = Integer.parseInt(idParts[1]);
        } catch (NumberFormatException e) {
            Log.e(TAG, "NumberFormatException getting podcast ID and episode index from " + mediaId);
            return;
        }

        PodcastRequestHandler requestHandler = _podcastHandlerMap.get(hashCode);

        if (requestHandler == null) {
            Log.e(TAG, "No matching podcast for " + mediaId);
            return;
        }

        // A null episode means the feed is not loaded or the podcast returned none for that index.
        Podcast.Episode episode = requestHandler.getEpisode(episodeIndex);

        if (episode == null) {
            Log.e(TAG, "Invalid episode index for " + mediaId);
            return;
        }

        if (_downloadManager == null) {
            _downloadManager = new DownloadManagerImpl(this);
        }

        if (_playPositionManager == null) {
            _playPositionManager = new PlayPositionManagerImpl(this);
        }

        // Compares by reference. Choosing the same episode again keeps any pending seek rather
        // than reloading the saved position.
        if (episode != _episode) {
            _episode = episode;
            _seekOnPlay = _playPositionManager.getPlayPosition(episode.getEnclosure());
        }

        String url = episode.getEnclosure();
        String image = episode.getImage();

        // Falls back to the feed image, then to the configured podcast image; see
        // PodcastRequestHandler.getImage.
        if (image == null) {
            image = requestHandler.getImage();
        }

        // A downloaded copy is preferred. Its local URI is compared with the playing URL so a
        // paused download resumes instead of restarting.
        String uriString = _downloadManager.getLocalUri(url);

        if (uriString != null) {
            if (uriString.equals(_mediaService.getOriginalStreamUrl()) && _mediaService.isPaused()) {
                MediaService.resume(this);
            } else {
                MediaService.playFile(this, Uri.parse(uriString), url, episode.getTitle(), image);
            }
        } else {
            // Same resume check for a remote episode, comparing the enclosure URL itself.
            if (url.equals(_mediaService.getOriginalStreamUrl()) && _mediaService.isPaused()) {
                MediaService.resume(this);
            } else {
                MediaService.playPodcast(this, Uri.parse(url), episode.getTitle(), image);
            }
        }
    }

    /**
     * Sends the current _rootChildren to every detached root request, then clears the queue so
     * none is answered twice.
     */
    private void sendRootResultIfWaiting() {
        for (Result<List<MediaBrowserCompat.MediaItem>> rootResult : _rootResults) {
            rootResult.sendResult(_rootChildren);
        }
        _rootResults.clear();
    }

    private void buildRootChildren(AppConfig appConfig) {
        // Reads _appConfig, so callers must assign it before calling; it runs only on the first
        // build.
        initializeGoogleAnalytics();

        // The live stream item is always first. The second item, if any, is a podcast menu or the
        // single podcast itself.
        _rootChildren = new ArrayList<>(2);
        MediaDescriptionCompat mediaDescription = new MediaDescriptionCompat.Builder()
                .setMediaId(MEDIA_ID_STREAM)
                .setTitle(getString(R.string.auto_play_live_stream))
                .build();
        MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(mediaDescription, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
        _rootChildren.add(mediaItem);

        List<PodcastInfo> podcasts = appConfig.getPodcasts();
        // A null or empty podcast list gives empty structures rather than null, so later lookups
        // and the podcast menu request still work.
        int size = podcasts == null ? 0 : podcasts.size();
        if (size == 0) {
            _podcastHandlers = Collections.emptyList();
            _podcastHandlerMap = new SparseArrayCompat<>(0);
            _podcastChildren = Collections.emptyList();

        } else {
            _podcastHandlers = new ArrayList<>(size);
            _podcastHandlerMap = new SparseArrayCompat<>(size);
            _podcastChildren = new ArrayList<>(size);

            for (PodcastInfo info : podcasts) {
                // Each handler starts loading its feed on construction, so building the root also
                // starts feed requests for uncached podcasts.
                PodcastRequestHandler handler = new PodcastRequestHandler(info);
                _podcastHandlers.add(handler);
                // If two podcast URLs share a hashCode, the later handler replaces the earlier one
                // in the map, while both stay in the list and menu.
                _podcastHandlerMap.put(info.getUrl().hashCode(), handler);
                _podcastChildren.add(mediaItemForPodcast(info, true));
            }

            // With several podcasts the root shows one browsable menu. With exactly one, that
            // podcast is listed directly, without an icon.
            if (size > 1) {
                mediaDescription = new MediaDescriptionCompat.Builder()
                        .setMediaId(MEDIA_ID_PODCAST_MENU)
                        .setTitle(getString(R.string.auto_podcasts))
                        .build();
                mediaItem = new MediaBrowserCompat.MediaItem(mediaDescription, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                _rootChildren.add(mediaItem);

            } else {
                _rootChildren.add(mediaItemForPodcast(podcasts.get(0), false));
            }
        }
    }

    private void loadAppConfig() {
        HubbardApplication application = (HubbardApplication) getApplication();
        // Looks first at the config already held by the application, then at its cache. The
        // network is asked only when both are null, and in that case the root is built later by
        // onResponse or onErrorResponse.
        _appConfig = application.getAppConfig();

        if (_appConfig == null) {
            _appConfig = application.getCachedAppConfig();
            if (_appConfig == null) {
                AppConfig.AppConfigRequest request = new AppConfig.AppConfigRequest(
                        getString(R.string.api_main_settings_format, getString(R.string.api_domain)),
                        this, this
                );
                // Tagging with this service lets onDestroy cancel the request.
                request.setTag(this);
                _requestQueue.add(request);
            }
        }

        if (_appConfig != null) {
            buildRootChildren(_appConfig);
        }
    }

    private void initializeGoogleAnalytics() {
        // Set up once per service instance; later config rebuilds keep the first tracker.
        if (_googleTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            _googleTracker = analytics.newTracker(_appConfig.getGoogleAnalyticsId());
            // Opts out when the config disables analytics or the user has turned it off in the
            // app's preferences.
            analytics.setAppOptOut(!_appConfig.isGoogleAnalyticsEnabled() || !new PrefsManager(this).isAnalyticsEnabled());
        }
    }

    /**
     * Events are dropped until a config has built the tracker.
     */
    private void onAnalyticsEvent(String category, String action, String label) {
        if (_googleTracker != null) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
            if (label != null) {
                builder.setLabel(label);
            }
            _googleTracker.send(builder.build());
        }
    }

    /**
     * Loads one podcast feed and holds the episode items for it, and the browse results that wait
     * for them.
     */
    private class PodcastRequestHandler implements Response.Listener<Podcast>, Response.ErrorListener {
        private final PodcastInfo _info;
        private Podcast.PodcastRequest _request;
        private Podcast _podcast;
        /**
         * Episode browse requests detached until the feed loads or fails; emptied by
         * sendResultIfWaiting.
         */
        private final List<Result<List<MediaBrowserCompat.MediaItem>>> _results = new ArrayList<>();
        /**
         * Null until the first load finishes; null here is what makes loadEpisodes defer.
         */
        private List<MediaBrowserCompat.MediaItem> _mediaItems;

        PodcastRequestHandler(PodcastInfo info) {
            _info = info;
            PodcastCacheProvider cacheProvider = (PodcastCacheProvider) getApplication();
            // A cached feed is used immediately and no network request is made for it.
            _podcast = cacheProvider.getPodcast(info.getUrl(), true);

            if (_podcast != null) {
                buildMediaItems();
            } else {
                reload();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Cleared so a later reload does not cancel a finished request.
            _request = null;

            if (error instanceof VolleyErrorWithCachedResponse) {
                VolleyErrorWithCachedResponse errorWithCache = (VolleyErrorWithCachedResponse) error;
                try {
                    // A cached feed attached to the error is handled as a success. If it is not a
                    // Podcast, the cast fails and the wrapped cause is logged instead.
                    onResponse((Podcast) errorWithCache.response);
                    return;
                } catch (ClassCastException e) {
                    Log.w(TAG, "cached data was not of correct type: " + e.getMessage(), e);
                    error = (VolleyError) errorWithCache.getCause();
                }
            }

            Log.w(TAG, "Error loading feed: " + error.getMessage(), error);
            // A null feed yields an empty episode list, so waiting browse requests still complete.
            onResponse(null);
        }

        @Override
        public void onResponse(Podcast podcast) {
            // Only real feeds are written to the application cache, including ones recovered from
            // an error.
            if (podcast != null) {
                ((PodcastCacheProvider) getApplication()).setPodcast(_info.getUrl(), podcast);
            }
            _podcast = podcast;
            buildMediaItems();

            sendResultIfWaiting();
        }

        /**
         * Returns true when the items were sent at once, and false when the result was detached to
         * wait for the feed.
         */
        boolean loadEpisodes(Result<List<MediaBrowserCompat.MediaItem>> result) {
            if (_mediaItems != null) {
                result.sendResult(_mediaItems);
                return true;

            } else {
                result.detach();
                _results.add(result);
                return false;
            }
        }

        PodcastInfo getInfo() {
            return _info;
        }

        Podcast.Episode getEpisode(int episodeIndex) {
            return _podcast == null ? null : _podcast.getEpisode(episodeIndex);
        }

        /**
         * Prefers the feed's own image, and otherwise uses the image from the config.
         */
        String getImage() {
            return _podcast != null && _podcast.getImage() != null ? _podcast.getImage() : _info.getImage();
        }

        List<Podcast.Episode> getEpisodes() {
            return _podcast == null ? null : _podcast.getEpisodes();
        }

        private void reload() {
            // Only one request is outstanding per handler; a running one is cancelled before its
            // replacement.
            if (_request != null) {
                _request.cancel();
            }
            _request = new Podcast.PodcastRequest(_info.getUrl(), this, this);
            // Tagged with the service, not the handler, so onDestroy's cancelAll covers it.
            _request.setTag(HubbardMediaBrowserService.this);
            _requestQueue.add(_request);
        }

        private void buildMediaItems() {
            if (_podcast == null) {
                _mediaItems = Collections.emptyList();
            } else {
                List<Podcast.Episode> episodes = _podcast.getEpisodes();
                int count = episodes == null ? 0 : episodes.size();
                _mediaItems = new ArrayList<>(count);
                // The list position becomes the index in each media ID, so playPodcastEpisode can
                // look the episode up again by that index.
                for (int i = 0; i < count; i++) {
                    Podcast.Episode episode = episodes.get(i);
                    _mediaItems.add(mediaItemForEpisode(_info, i, episode));
                }
            }
        }

        private void sendResultIfWaiting() {
            for (Result<List<MediaBrowserCompat.MediaItem>> result : _results) {
                result.sendResult(_mediaItems);
            }
            _results.clear();
        }
    }

    /**
     * Receives play requests from MediaService's session and routes them to the stream and episode
     * methods above.
     */
    private class HubbardMediaSessionDelegate extends MediaSessionDelegate {
        @Override
        public boolean onPlayFromMediaId(String mediaId, Bundle extras) {
            if (mediaId != null) {
                if (mediaId.equals(MEDIA_ID_STREAM)) {
                    onAnalyticsEvent("Android Auto", "Play Stream", null);
                    onAnalyticsEvent("Stream", "Play", null);
                    playStream(false);
                } else if (mediaId.startsWith(MEDIA_ID_EPISODE)) {
                    onAnalyticsEvent("Android Auto", "Play Audio", null);
                    playPodcastEpisode(mediaId);
                }
            }
            // Reports the request as handled even for null or unrecognised media IDs.
            return true;
        }

        @Override
        public boolean onPlayFromSearch(String query, final Bundle extras) {
            final VoiceSearchParams params = new VoiceSearchParams(query, extras);
            Log.d(TAG, "onPlayFromSearch: " + params);

            // When the parsed search asks for anything, the live stream plays.
            if (params.isAny) {
                onAnalyticsEvent("Android Auto", "Play Stream", null);
                onAnalyticsEvent("Stream", "Play", null);
                playStream(false);

            } else {
                String mediaId = searchForTitle(params.query);

                if (mediaId != null) {
                    if (mediaId.equals(MEDIA_ID_STREAM)) {
                        onAnalyticsEvent("Android Auto", "Play Stream", null);
                        onAnalyticsEvent("Stream", "Play", null);
                    } else {
                        onAnalyticsEvent("Android Auto", "Play Audio", null);
                    }
                    onPlayFromMediaId(mediaId, null);
                } else {
                    // With no match the user gets an error naming the station, or the app name if
                    // no config has loaded.
                    String stationName = _appConfig == null ? getString(R.string.app_name) : _appConfig.getStationName();
                    MediaService.error(HubbardMediaBrowserService.this,
                            getString(R.string.auto_no_matching_content_format, stationName));
                }
            }

            return true;
        }
    }

    /**
     * Builds the media ID from the hash code of the podcast's URL and the index of the episode.
     *
     * @param info         Info about the podcast
     * @param episodeIndex Index of the specified episode
     * @return The unique ID
     */
    private static String getEpisodeMediaId(PodcastInfo info, int episodeIndex) {
        return MEDIA_ID_EPISODE + info.getUrl().hashCode() + "." + episodeIndex;
    }

    /**
     * The browsable ID uses the same URL hash as the episode IDs and the handler map. The icon is
     * skipped when the podcast appears directly in the root.
     */
    private static MediaBrowserCompat.MediaItem mediaItemForPodcast(PodcastInfo info, boolean withIcon) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(MEDIA_ID_PODCAST + info.getUrl().hashCode())
                .setTitle(info.getTitle());
        if (withIcon) {
            builder.setIconUri(Uri.parse(info.getImage()));
        }
        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    private static MediaBrowserCompat.MediaItem mediaItemForEpisode(PodcastInfo info, int index, Podcast.Episode episode) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(getEpisodeMediaId(info, index))
                .setTitle(episode.getTitle())
                .setSubtitle(episode.getDescription());
        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Returns null for a null or empty URL. Otherwise it appends both parameters, so ".../live"
     * becomes ".../live?dist=hubbard&ttag=android".
     */
    private static Uri createUriWithStreamParams(String baseUrl) {
        return TextUtils.isEmpty(baseUrl) ? null : Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter(STREAM_PARAM_DIST, STREAM_VALUE_DIST)
                .appendQueryParameter(STREAM_PARAM_TTAG, STREAM_VALUE_TTAG)
                .build();
    }
}
