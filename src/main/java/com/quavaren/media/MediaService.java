/*
 * Runs one SimpleExoPlayer and one media session for the app's audio. Static helpers wrap each
 * command in an intent and start the service, and onStartCommand maps the action to play, pause,
 * stop, resume or an error state. play resets the fields for the current item before preparing a
 * new source. onPlayerStateChanged and onPlayerError turn player states into local broadcasts,
 * each sent once per change through broadcast, which also updates the session. ICY metadata
 * reaches onMetadataReceived, which fills SongManager's playlist and may start a repeating Live365
 * request, while bound clients use LocalBinder to query state, seek and duck.
 */
package com.quavaren.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.exo.IcyHttpDataSourceFactory;
import com.quavaren.media.exo.IcyInputStream;
import com.quavaren.media.exo.PlaylistHttpDataSource;
import com.quavaren.media.queue.PlayQueue;
import com.quavaren.media.queue.QueueItem;
import com.quavaren.volley.VolleyProvider;

import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Plays the live stream, podcast episodes, alerts and downloaded files, one at a time. Commands
 * arrive as intents through the static methods; state goes out as the local broadcasts BUFFERING,
 * PLAYING, PAUSED and STOPPED, and through the media session. The live stream's ICY metadata feeds
 * the SongManager playlist: songs, DFP ads, Triton cue points, and the Live365 metadata a stream
 * names.
 */
public class MediaService extends Service implements Player.EventListener, IcyInputStream.IcyMetadataListener {
    private static final String TAG = MediaService.class.getSimpleName();

    /**
     * Sent as text in the extra of PAUSED and STOPPED broadcasts, so receivers compare against
     * names such as LIVE_STREAM, or the text null before anything has played.
     */
    public enum StreamType { LIVE_STREAM, PODCAST }

    /** The SongManager playlist of the live stream. */
    public static final int LIVE_STREAM_ID = 1;

    /**
     * These public actions are what the service broadcasts locally. Receivers register for them
     * with LocalBroadcastManager, as the record screen does for PLAYING.
     */
    public static final String ACTION_BUFFERING = "com.quavaren.media.BUFFERING";
    public static final String ACTION_PLAYING = "com.quavaren.media.PLAYING";
    public static final String ACTION_PAUSED = "com.quavaren.media.PAUSED";
    public static final String ACTION_STOPPED = "com.quavaren.media.STOPPED";
    /**
     * Sent once from onDestroy, after the player and the session are released.
     */
    public static final String ACTION_DESTROYED = "com.quavaren.media.DESTROYED";
    public static final String EXTRA_STREAM_TYPE = "com.quavaren.media.STREAM_TYPE";
    /**
     * A boolean extra, present only on PAUSED and STOPPED broadcasts. It is true when a player
     * error caused the stop.
     */
    public static final String EXTRA_WAS_ERROR = "com.quavaren.media.WAS_ERROR";

    /**
     * Only the static helpers below build intents with these private actions, so they must stay in
     * step with the switch in onStartCommand.
     */
    private static final String ACTION_PLAY_STREAM = "com.quavaren.media.action.PLAY_STREAM";
    private static final String ACTION_PLAY_PODCAST = "com.quavaren.media.action.PLAY_PODCAST";
    private static final String ACTION_PLAY_QUEUE = "com.quavaren.media.action.PLAY_QUEUE";
    private static final String ACTION_QUEUE_AUTOPLAY_ON = "com.quavaren.media.action.QUEUE_AUTOPLAY_ON";
    private static final String ACTION_RESUME = "com.quavaren.media.action.RESUME";
    private static final String ACTION_PAUSE = "com.quavaren.media.action.PAUSE";
    private static final String ACTION_STOP = "com.quavaren.media.action.STOP";
    private static final String ACTION_ERROR = "com.quavaren.media.action.ERROR";
    private static final String EXTRA_ADTS_STREAM = "com.quavaren.media.ADTS_STREAM";
    private static final String EXTRA_REMOTE_URL = "com.quavaren.media.REMOTE_URL";
    private static final String EXTRA_TITLE = "com.quavaren.media.TITLE";
    private static final String EXTRA_IMAGE = "com.quavaren.media.IMAGE";
    private static final String EXTRA_MESSAGE = "com.quavaren.media.MESSAGE";

    /**
     * The ICY metadata keys that onMetadataReceived reads.
     */
    private static final String META_STREAM_URL = "StreamUrl";
    private static final String META_STREAM_TITLE = "StreamTitle";
    /**
     * The volume factor setDucked uses: a fifth of full volume.
     */
    private static final float DUCKED_VOLUME = 0.2f;

    private final LocalBinder _binder = new LocalBinder();
    /**
     * Created on the main thread with the service, and used for ICY callbacks and the delayed
     * Live365 refresh.
     */
    private final Handler _handler = new Handler();

    private SimpleExoPlayer _player;
    private MediaSessionCompat _session;
    private MediaSessionDelegate _delegate;
    /**
     * Taken from the application when it is a MediaCompanionApplication, otherwise a new client.
     * The playlist and ICY data sources both use it.
     */
    private OkHttpClient _okHttpClient;
    private String _userAgent;
    private IcyHttpDataSourceFactory _icyDataSourceFactory;

    private StreamType _streamType;
    private String _originalStreamUrl;
    private String _originalRemoteStreamUrl;
    private String _title;
    /**
     * Set by ACTION_QUEUE_AUTOPLAY_ON and never cleared in this class.
     */
    private boolean _queueAutoplay;
    /**
     * Set when the player reaches the end and cleared by play, so it is true only when nothing was
     * started after that end.
     */
    private boolean _wasCompleted;
    /**
     * The last action broadcast, and repeats of it are skipped. play clears it so the first state
     * of a new item always goes out.
     */
    private String _lastBroadcast;
    /**
     * The Live365 URL being polled. Every metadata update and every play clears it, which ends any
     * refresh loop whose URL no longer matches.
     */
    private String _live365Url;

    /**
     * Returned from onBind, so clients in this process get the service object directly.
     */
    public class LocalBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    // ------------------------------------------------------------ commands

    /**
     * Starts the service, or does nothing when the system does not let it start now.
     */
    public static void safeStart(Context context) {
        // With no action, onStartCommand does nothing, so this only brings the service up and runs
        // onCreate if it was not already running.
        start(context, new Intent(context, MediaService.class));
    }

    public static void resume(Context context) {
        start(context, new Intent(context, MediaService.class).setAction(ACTION_RESUME));
    }

    /**
     * Pauses a podcast; the live stream stops.
     */
    public static void pause(Context context) {
        start(context, new Intent(context, MediaService.class).setAction(ACTION_PAUSE));
    }

    public static void stop(Context context) {
        start(context, new Intent(context, MediaService.class).setAction(ACTION_STOP));
    }

    /**
     * Plays the current item of the PlayQueue.
     */
    public static void playQueue(Context context) {
        start(context, new Intent(context, MediaService.class).setAction(ACTION_PLAY_QUEUE));
    }

    /**
     * When an item of the queue ends, the next one plays.
     */
    public static void queueAutoplayOn(Context context) {
        start(context, new Intent(context, MediaService.class).setAction(ACTION_QUEUE_AUTOPLAY_ON));
    }

    public static void playPodcast(Context context, Uri uri, String title) {
        playPodcast(context, uri, title, null);
    }

    public static void playPodcast(Context context, Uri uri, String title, String image) {
        // A podcast plays straight from its URI, so its remote URL is that same URI as text.
        playFile(context, uri, uri.toString(), title, image);
    }

    /**
     * Plays a local file, a download of remoteUrl.
     */
    public static void playFile(Context context, Uri localUri, String remoteUrl, String title, String image) {
        start(context, new Intent(context, MediaService.class).setAction(ACTION_PLAY_PODCAST).setData(localUri)
                .putExtra(EXTRA_REMOTE_URL, remoteUrl).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_IMAGE, image));
    }

    /**
     * Reports an error through the media session, for instance to Android Auto.
     */
    public static void error(Context context, String message) {
        start(context, new Intent(context, MediaService.class).setAction(ACTION_ERROR).putExtra(EXTRA_MESSAGE, message));
    }

    private static void start(Context context, Intent intent) {
        // startService throws IllegalStateException when the app may not start services from the
        // background. The command is then logged and dropped.
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Unable to start the media service now: " + e.getMessage(), e);
        }
    }

    /**
     * Plays the live stream: the ADTS (AAC) stream when one is set, else the given stream. Either
     * may be a .pls or .m3u playlist.
     */
    public static class PlayStreamCommandBuilder {
        private final Context _context;
        private final Intent _intent;

        public PlayStreamCommandBuilder(Context context, Uri stream, String title) {
            _context = context;
            // The playlist stream goes in as the intent data. setAdtsStream can add the ADTS
            // stream, which onStartCommand prefers when it is not empty.
            _intent = new Intent(context, MediaService.class).setAction(ACTION_PLAY_STREAM).setData(stream)
                    .putExtra(EXTRA_TITLE, title);
        }

        public PlayStreamCommandBuilder setAdtsStream(String adtsStream) {
            _intent.putExtra(EXTRA_ADTS_STREAM, adtsStream);
            return this;
        }

        public void execute() {
            start(_context, _intent);
        }
    }

    // ------------------------------------------------------------ service

    @Override
    public void onCreate() {
        super.onCreate();
        // One player lasts for the whole life of the service, with adaptive track selection, and
        // each play call prepares it again with a new source.
        _player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(new AdaptiveTrackSelection.Factory()));
        _player.addListener(this);

        _okHttpClient = getApplication() instanceof MediaCompanionApplication
                ? ((MediaCompanionApplication) getApplication()).getOkHttpClient()
                : new OkHttpClient();
        // The user agent is built from the app's label and sent by the HTTP data sources.
        _userAgent = Util.getUserAgent(this, getApplicationInfo().loadLabel(getPackageManager()).toString());
        // This service is the ICY factory's metadata listener, and callbacks come through
        // _handler.
        _icyDataSourceFactory = new IcyHttpDataSourceFactory(_okHttpClient, _userAgent, null, _handler, this);

        _session = new MediaSessionCompat(this, TAG);
        _session.setCallback(new MediaSessionCallback());
        // Active from creation, so media controllers can send commands through
        // MediaSessionCallback.
        _session.setActive(true);

        if (getApplication() instanceof MediaCompanionApplication) {
            // Starts the intent that the companion application supplies, through the same guarded
            // start.
            start(this, ((MediaCompanionApplication) getApplication()).getMediaCompanionIntent());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case ACTION_PLAY_STREAM:
                    String adts = intent.getStringExtra(EXTRA_ADTS_STREAM);
                    Uri stream = TextUtils.isEmpty(adts) ? intent.getData() : Uri.parse(adts);
                    // An empty or missing ADTS extra falls back to the intent data, and the chosen
                    // URI serves as both the source and the remote URL. Each open gets a new ICY
                    // data source from the factory whose listener is this service, wrapped in
                    // PlaylistHttpDataSource.
                    play(StreamType.LIVE_STREAM, stream, stream.toString(), intent.getStringExtra(EXTRA_TITLE), null,
                            () -> new PlaylistHttpDataSource(_okHttpClient, _userAgent, _icyDataSourceFactory.createDataSource()));
                    break;
                case ACTION_PLAY_PODCAST:
                    play(StreamType.PODCAST, intent.getData(), intent.getStringExtra(EXTRA_REMOTE_URL),
                            intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_IMAGE), null);
                    break;
                case ACTION_PLAY_QUEUE:
                    // current() may return null, and playQueueItem then does nothing.
                    playQueueItem(PlayQueue.getInstance().current());
                    break;
                case ACTION_QUEUE_AUTOPLAY_ON:
                    _queueAutoplay = true;
                    break;
                case ACTION_RESUME:
                    // Resume only acts on a paused item. After a stop the player is idle, so this
                    // does nothing.
                    if (isPaused()) {
                        _player.setPlayWhenReady(true);
                    }
                    break;
                case ACTION_PAUSE:
                    pausePlayback();
                    break;
                case ACTION_STOP:
                    stopPlayback(false);
                    break;
                case ACTION_ERROR:
                    // Sets position 0 and speed 0. The message goes only to the session: no local
                    // broadcast is sent and playback is not touched.
                    _session.setPlaybackState(new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_ERROR, 0, 0)
                            .setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, intent.getStringExtra(EXTRA_MESSAGE))
                            .build());
                    break;
            }
        }
        // With START_NOT_STICKY, a killed process does not bring the service back until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public void onDestroy() {
        // The player and session are released before the broadcast, so receivers of DESTROYED find
        // no usable player.
        _player.release();
        _session.release();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_DESTROYED));
        super.onDestroy();
    }

    // ------------------------------------------------------------ state

    public boolean isPlaying() {
        int state = _player.getPlaybackState();
        // Buffering with play requested counts as playing, so a stream that is still loading shows
        // as playing rather than paused.
        return _player.getPlayWhenReady() && (state == Player.STATE_BUFFERING || state == Player.STATE_READY);
    }

    public boolean isPaused() {
        int state = _player.getPlaybackState();
        // Paused means a prepared item held with playWhenReady false. The idle and ended states
        // are neither playing nor paused.
        return !_player.getPlayWhenReady() && (state == Player.STATE_BUFFERING || state == Player.STATE_READY);
    }

    public boolean isBuffering() {
        return _player.getPlayWhenReady() && _player.getPlaybackState() == Player.STATE_BUFFERING;
    }

    /**
     * True when the last item stopped because it played to its end.
     */
    public boolean wasCompleted() {
        return _wasCompleted;
    }

    /**
     * In milliseconds; 0 when unknown, as for a stream.
     */
    public int getDuration() {
        long duration = _player.getDuration();
        // Unknown durations, such as a live stream's, come back as TIME_UNSET and become 0 here.
        return duration == C.TIME_UNSET ? 0 : (int) duration;
    }

    public int getCurrentPosition() {
        return (int) _player.getCurrentPosition();
    }

    public void seekTo(int position) {
        _player.seekTo(position);
    }

    /**
     * Lowers what plays, as while a promo with sound plays over it, or gives it its volume back.
     */
    public void setDucked(boolean ducked) {
        // Applies to what plays now and to later items, because the player is reused until
        // setDucked(false) is called.
        _player.setVolume(ducked ? DUCKED_VOLUME : 1f);
    }

    /**
     * What plays: for a download, its local file.
     */
    public String getOriginalStreamUrl() {
        return _originalStreamUrl;
    }

    /**
     * The remote URL of what plays, also for a download.
     */
    public String getOriginalRemoteStreamUrl() {
        return _originalRemoteStreamUrl;
    }

    public StreamType getStreamType() {
        return _streamType;
    }

    public MediaSessionCompat.Token getSessionToken() {
        return _session.getSessionToken();
    }

    public void setMediaSessionDelegate(MediaSessionDelegate delegate) {
        // Without a delegate, play-from-media-id and search requests are ignored.
        _delegate = delegate;
    }

    // ------------------------------------------------------------ playback

    /**
     * A null factory plays local files directly and remote ones over the app's client.
     */
    private void play(StreamType type, Uri uri, String remoteUrl, String title, String image, DataSource.Factory factory) {
        // Every field for the item is reset before the new source is prepared, so state
        // broadcasts, Live365 polling and wasCompleted never carry over from the last item.
        _streamType = type;
        _originalStreamUrl = uri.toString();
        _originalRemoteStreamUrl = remoteUrl;
        _title = title;
        _wasCompleted = false;
        _live365Url = null;
        _lastBroadcast = null;
        _session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, image)
                .build());
        // With a null factory, DefaultDataSourceFactory reads file and content URIs itself and
        // passes http and https to the ICY factory.
        _player.prepare(new ExtractorMediaSource.Factory(factory != null ? factory
                : new DefaultDataSourceFactory(this, null, _icyDataSourceFactory)).createMediaSource(uri));
        // Playback starts as soon as buffering allows, and onPlayerStateChanged then reports
        // BUFFERING, then PLAYING.
        _player.setPlayWhenReady(true);
    }

    private void playQueueItem(QueueItem item) {
        if (item != null) {
            String local = item.getLocalUri();
            // A downloaded copy is preferred, and the item's URL stays the remote URL either way.
            play(StreamType.PODCAST, Uri.parse(local != null ? local : item.getUrl()), item.getUrl(), item.getTitle(),
                    item.getImage(), null);
        }
    }

    private void pausePlayback() {
        // A live stream cannot resume where it left off, so pausing it stops it and broadcasts
        // STOPPED.
        if (_streamType == StreamType.LIVE_STREAM) {
            stopPlayback(false);
        } else {
            _player.setPlayWhenReady(false);
        }
    }

    private void stopPlayback(boolean wasError) {
        // stop leaves the player idle, and only a new play call makes it play again.
        _player.stop();
        broadcast(ACTION_STOPPED, wasError);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                // Buffering while paused sends nothing, so the last PAUSED broadcast stands.
                if (playWhenReady) {
                    broadcast(ACTION_BUFFERING, false);
                }
                break;
            case Player.STATE_READY:
                // STATE_IDLE has no case here. Stops are reported by stopPlayback and
                // onPlayerError instead.
                broadcast(playWhenReady ? ACTION_PLAYING : ACTION_PAUSED, false);
                break;
            case Player.STATE_ENDED:
                _wasCompleted = true;
                // Only podcasts follow the queue, so a live stream that ends just broadcasts
                // STOPPED. When a next item plays, play clears _wasCompleted again.
                QueueItem next = _streamType == StreamType.PODCAST && _queueAutoplay ? PlayQueue.getInstance().next() : null;
                if (next != null) {
                    playQueueItem(next);
                } else {
                    broadcast(ACTION_STOPPED, false);
                }
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.w(TAG, "Playback error for " + _originalStreamUrl + ": " + error.getMessage(), error);
        // Errors are always broadcast, even right after another STOPPED, because broadcast only
        // skips repeats that carry no error.
        broadcast(ACTION_STOPPED, true);
    }

    /**
     * Sends each change of state once, and mirrors it in the media session.
     */
    private void broadcast(String action, boolean wasError) {
        // PLAYING followed by PLAYING sends one broadcast, but a STOPPED with an error after a
        // plain STOPPED is still sent.
        if (action.equals(_lastBroadcast) && !wasError) {
            return;
        }
        _lastBroadcast = action;
        Intent intent = new Intent(action);
        if (ACTION_PAUSED.equals(action) || ACTION_STOPPED.equals(action)) {
            intent.putExtra(EXTRA_STREAM_TYPE, String.valueOf(_streamType)).putExtra(EXTRA_WAS_ERROR, wasError);
        }
        // STOPPED maps to the error state when wasError is set.
        int state = ACTION_PLAYING.equals(action) ? PlaybackStateCompat.STATE_PLAYING
                : ACTION_BUFFERING.equals(action) ? PlaybackStateCompat.STATE_BUFFERING
                : ACTION_PAUSED.equals(action) ? PlaybackStateCompat.STATE_PAUSED
                : wasError ? PlaybackStateCompat.STATE_ERROR : PlaybackStateCompat.STATE_STOPPED;
        // Every state offers the same actions, so controllers can always ask to play, pause or
        // stop.
        _session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, getCurrentPosition(), 1f)
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)
                .build());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // ------------------------------------------------------------ live stream metadata

    /**
     * A title is a song. Without one, a StreamUrl that is an XML file names Live365 metadata, one
     * that defines a DFP slot is an ad, and any other keys are a Triton cue point.
     */
    @Override
    public void onMetadataReceived(String title, Map<String, String> metadata) {
        // Metadata is ignored unless the current item is the live stream, so a podcast's ICY tags
        // never reach the playlist.
        if (_streamType != StreamType.LIVE_STREAM) {
            return;
        }
        SongManager songManager = SongManager.getInstance(this);
        String streamUrl = metadata.get(META_STREAM_URL);
        // Cleared on every update, so a running Live365 refresh stops unless this update names the
        // same XML URL again.
        _live365Url = null;
        if (!TextUtils.isEmpty(title)) {
            songManager.addToPlaylist(LIVE_STREAM_ID, new Song(title, _title, LIVE_STREAM_ID));
        } else if (streamUrl != null && streamUrl.endsWith(".xml")) {
            _live365Url = streamUrl;
            requestLive365Metadata(streamUrl);
        } else {
            // streamUrl is null when the key is missing. When parseFeed returns null, the cue
            // point check below runs.
            DfpAd dfpAd = DfpAd.parseFeed(streamUrl, _title, LIVE_STREAM_ID);
            if (dfpAd != null) {
                songManager.addToPlaylist(LIVE_STREAM_ID, dfpAd);
            } else if (metadata.size() > (metadata.containsKey(META_STREAM_TITLE) ? 1 : 0)) {
                // The map size is used as the bundle's capacity, and StreamTitle is left out of
                // the copy.
                Bundle cuePoint = new Bundle(metadata.size());
                for (Map.Entry<String, String> entry : metadata.entrySet()) {
                    if (!META_STREAM_TITLE.equals(entry.getKey())) {
                        cuePoint.putString(entry.getKey(), entry.getValue());
                    }
                }
                songManager.addToPlaylist(LIVE_STREAM_ID, new TritonAd(cuePoint, _title, LIVE_STREAM_ID));
            }
        }
    }

    /**
     * Asks again after the refresh time the metadata gives, while the stream still names it.
     */
    private void requestLive365Metadata(final String url) {
        ((VolleyProvider) getApplication()).getRequestQueue().add(new Live365Metadata.Live365MetadataRequest(url,
                metadata -> {
                    // The response is dropped if it is empty, if a newer update cleared or changed
                    // the URL, or if the current item is no longer the live stream.
                    if (metadata != null && url.equals(_live365Url) && _streamType == StreamType.LIVE_STREAM) {
                        SongManager.getInstance(this).addToPlaylist(LIVE_STREAM_ID,
                                new Song(metadata.getArtist() + " - " + metadata.getTitle(), _title, LIVE_STREAM_ID));
                        // getRefresh is taken as seconds, so a refresh of 30 waits 30000 ms.
                        // Multiplying by a long avoids int overflow.
                        _handler.postDelayed(() -> {
                            // The next request goes out only while this URL is current and
                            // playback continues, so a pause or a new song ends the loop.
                            if (url.equals(_live365Url) && isPlaying()) {
                                requestLive365Metadata(url);
                            }
                        }, metadata.getRefresh() * 1000L);
                    }
                },
                error -> Log.w(TAG, "Error loading Live365 metadata: " + error.getMessage(), error)));
    }

    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            // Same rule as ACTION_RESUME: only a paused item resumes.
            if (isPaused()) {
                _player.setPlayWhenReady(true);
            }
        }

        @Override
        public void onPause() {
            // Goes through pausePlayback, so pausing the live stream from a controller stops it.
            pausePlayback();
        }

        @Override
        public void onStop() {
            stopPlayback(false);
        }

        @Override
        public void onSeekTo(long position) {
            // Unlike the service's own seekTo, the long position is passed on without narrowing to
            // int.
            _player.seekTo(position);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (_delegate != null) {
                _delegate.onPlayFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            if (_delegate != null) {
                _delegate.onPlayFromSearch(query, extras);
            }
        }
    }
}
