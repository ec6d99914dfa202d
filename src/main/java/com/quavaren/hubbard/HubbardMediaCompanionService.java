/*
 * Keeps a main-thread schedule of network pings and saved play positions in step with playback,
 * login state and the app's foreground state, alongside a bound MediaService. Local broadcasts
 * drive the schedule through the receiver, and one Handler holds every pending runnable. Listen
 * pings repeat only while media plays, and reward checks repeat only while the main activity runs.
 * Both kinds of request report back to this service as the OkHttp Callback, and each parsed
 * PingResult is stored on the application and announced with ACTION_NEW_PING_RESULT. A settings
 * observer pauses or stops playback whenever music volume drops to zero.
 */
package com.quavaren.hubbard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.quavaren.hubbard.data.PingResult;
import com.quavaren.hubbard.player.PlayPositionManager;
import com.quavaren.hubbard.player.PlayPositionManagerImpl;
import com.quavaren.hubbard.util.PrefsManager;
import com.quavaren.hubbard.volley.ResponseWrapper;
import com.quavaren.media.MediaService;
import com.quavaren.media.companion.MediaCompanionService;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The service is the OkHttp Callback for both request kinds and tells them apart by comparing the
 * call against _pingCall and _rewardCheckCall.
 */
public class HubbardMediaCompanionService extends MediaCompanionService implements Callback {

    private static final String TAG = HubbardMediaCompanionService.class.getSimpleName();

    public static final String ACTION_IMMEDIATE_PING = "com.quavaren.hubbard.IMMEDIATE_PING";

    public static final String ACTION_NEW_PING_RESULT = "com.quavaren.hubbard.NEW_PING_RESULT";

    public static final String ACTION_REWARD_NOTIFICATION = "com.quavaren.hubbard.REWARD_NOTIFICATION";

    /**
     * Built with no Looper, this Handler uses the looper of the thread that creates the service,
     * which is the main thread, so all scheduled runnables and observer callbacks run there.
     */
    private final Handler _handler = new Handler();

    private MediaService _mediaService;

    private LocalBroadcastManager _localBroadcastManager;
    private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                // Pinging resumes here only if playback is already under way, but reward checks
                // are scheduled whenever the app comes to the front.
                case "com.quavaren.hubbard.ON_START":
                    if (_mediaService != null && _mediaService.isPlaying()) {
                        schedulePing();
                    }
                    scheduleRewardCheck();
                    break;
                // Pings continue in the background while audio keeps playing; only reward checks
                // stop with the app.
                case "com.quavaren.hubbard.ON_STOP":
                    if (_mediaService == null || !_mediaService.isPlaying()) {
                        cancelPing();
                    }
                    cancelRewardCheck();
                    break;
                // A login change alters which delay schedulePing picks, and it triggers an
                // immediate reward check that reschedules itself only if the main activity is
                // running.
                case "com.quavaren.hubbard.USER_LOGGED_IN":
                    _isLoggedIn = true;
                    if (_mediaService != null && _mediaService.isPlaying()) {
                        schedulePing();
                    }
                    doRewardCheck();
                    break;
                case "com.quavaren.hubbard.USER_LOGGED_OUT":
                    _isLoggedIn = false;
                    if (_mediaService != null && _mediaService.isPlaying()) {
                        schedulePing();
                    }
                    doRewardCheck();
                    break;
                // Buffering counts as active listening for pings, but position saving is halted
                // until ACTION_PLAYING restarts it.
                case MediaService.ACTION_BUFFERING:
                    cancelPositionUpdate();
                    schedulePing();
                    break;
                case MediaService.ACTION_PAUSED:
                    cancelPositionUpdate();
                    cancelPing();
                    break;
                case MediaService.ACTION_PLAYING:
                    // For podcasts, the link and duration must be set before updatePosition,
                    // because that loop does nothing and stops re-posting itself while either is
                    // missing.
                    if (_mediaService.getStreamType() == MediaService.StreamType.PODCAST) {
                        _lastMediaLink = _mediaService.getOriginalRemoteStreamUrl();
                        _duration = _mediaService.getDuration();
                        updatePosition();
                    }
                    schedulePing();
                    // Starting playback at zero volume is undone right away: podcasts pause so
                    // their position survives, and other streams stop.
                    if (volumeContentObserver.getCurrentVolume() == 0) {
                        if (_mediaService != null && _mediaService.getStreamType() == MediaService.StreamType.PODCAST) {
                            MediaService.pause(HubbardMediaCompanionService.this);
                        } else {
                            MediaService.stop(HubbardMediaCompanionService.this);
                        }
                    }
                    break;
                case MediaService.ACTION_STOPPED:
                    // Clearing the link and duration ends the position loop even if a run is
                    // already posted.
                    _lastMediaLink = null;
                    _duration = 0;
                    cancelPositionUpdate();
                    cancelPing();
                    break;
                default:
                    break;
            }
        }
    };

    private PrefsManager _prefsManager;

    private Gson _gson;

    private OkHttpClient _okHttpClient;

    private boolean _isLoggedIn;

    private String _pingUrl;
    private String _rewardCheckUrl;

    private Call _pingCall;
    private Call _rewardCheckCall;

    private long _lastPingMillis;
    private long _lastRewardCheckMillis;

    /**
     * Intervals are in milliseconds: 60 seconds for logged-in pings, 120 seconds for reward
     * checks, and 300 seconds for pings while logged out.
     */
    private static final long PING_DELAY = 60 * 1000;
    private static final long REWARD_CHECK_DELAY = 120 * 1000;
    private static final long NON_LOGGED_IN_PING_DELAY = 300 * 1000;

    private PlayPositionManager _playPositionManager;

    private static final long POSITION_UPDATE_DELAY = 2000;

    private int _duration;
    private String _lastMediaLink;

    /**
     * Positions earlier than 15 seconds are never saved, and positions within the last 15 seconds
     * are saved as 0. For example, with duration 600000 and position 590000, 605000 exceeds
     * 600000, so 0 is stored.
     */
    private static final int POSITION_START_FINISH_BUFFER = 15000;

    private VolumeContentObserver volumeContentObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        _localBroadcastManager = LocalBroadcastManager.getInstance(this);
        _prefsManager = new PrefsManager(this);
        _gson = new GsonBuilder().create();
        // The new client is derived from the application's client and carries its configuration.
        _okHttpClient = ((HubbardApplication) getApplication()).getOkHttpClient().newBuilder().build();
        _pingUrl = getString(R.string.api_listen_ping_format, getString(R.string.api_domain));
        _rewardCheckUrl = getString(R.string.api_not_listening_ping_format, getString(R.string.api_domain));

        _playPositionManager = new PlayPositionManagerImpl(this);

        // Changes are delivered on _handler, which is the main thread. Watching all of
        // Settings.System with descendants means any system setting change triggers a fresh volume
        // read.
        volumeContentObserver = new VolumeContentObserver(this, _handler);
        getApplicationContext()
                .getContentResolver()
                .registerContentObserver(
                        Settings.System.CONTENT_URI, true, volumeContentObserver
                );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The login state is refreshed on every start command. ACTION_IMMEDIATE_PING triggers a
        // reward check, not a listen ping, and only for a logged-in user.
        _isLoggedIn = ((HubbardApplication) getApplication()).getCurrentUser() != null;

        if (ACTION_IMMEDIATE_PING.equals(intent.getAction()) && _isLoggedIn) {
            doRewardCheck();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getApplicationContext()
                .getContentResolver()
                .unregisterContentObserver(volumeContentObserver);

        cleanup();
    }

    @Override
    public void onBoundToMediaService(MediaService mediaService) {
        _mediaService = mediaService;
        // The receiver is registered only once binding completes, so playback and lifecycle
        // broadcasts sent earlier are not seen.
        registerBroadcastReceiver();
        _isLoggedIn = ((HubbardApplication) getApplication()).getCurrentUser() != null;

        if (mediaService.isPlaying()) {
            schedulePing();
            // This is scheduled for any stream type, but updatePosition saves nothing until
            // ACTION_PLAYING has set the podcast link and duration.
            schedulePositionUpdate();
        }

        if (isMainActivityRunning()) {
            scheduleRewardCheck();
        }
    }

    @Override
    public void onMediaServiceDestroyed(MediaService mediaService) {
        unregisterBroadcastReceiver();
        _mediaService = null;
        cleanup();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Clearing the matching field stops the next doPing or doRewardCheck from cancelling a
        // call that has already finished.
        if (call == _pingCall) {
            _pingCall = null;
        } else if (call == _rewardCheckCall) {
            _rewardCheckCall = null;
        }

        // Calls cancelled by cleanup, or replaced by a newer request, also end here and are
        // deliberately not logged.
        if (!call.isCanceled()) {
            Log.e(TAG, "Error executing request: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (call == _pingCall) {
            _pingCall = null;
        } else if (call == _rewardCheckCall) {
            _rewardCheckCall = null;
        }

        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            try {
                // Ping responses and reward-check responses are both parsed as a ResponseWrapper
                // of PingResult. Only wrappers marked success reach onNewPingResult.
                Type type = new TypeToken<ResponseWrapper<PingResult>>() {}.getType();
                ResponseWrapper<PingResult> wrapper = _gson.fromJson(responseBody.charStream(), type);
                if (wrapper != null && wrapper.success) {
                    onNewPingResult(wrapper.data);
                }
            } catch (JsonParseException e) {
                Log.e(TAG, "Error parsing ping response: " + e.getMessage(), e);
            } finally {
                // Closing the body in finally releases the connection even when parsing throws.
                responseBody.close();
            }
        }
    }

    private void cleanup() {
        // Pending runnables are removed first, then in-flight calls are cancelled. Those cancelled
        // calls report to onFailure, which skips logging them.
        cancelPing();
        cancelRewardCheck();
        cancelPositionUpdate();
        if (_pingCall != null) {
            _pingCall.cancel();
            _pingCall = null;
        }
        if (_rewardCheckCall != null) {
            _rewardCheckCall.cancel();
            _rewardCheckCall = null;
        }
    }

    private void onNewPingResult(final PingResult pingResult) {
        // The OkHttp callback thread hands off to the main thread here, so the application state
        // update and the broadcast happen there.
        _handler.post(() -> {
            ((HubbardApplication) getApplication()).setLastPingResult(pingResult);
            _localBroadcastManager.sendBroadcast(new Intent(ACTION_NEW_PING_RESULT));

            // A uuid is stored only for a non-null result received while logged out.
            if (pingResult != null && !_isLoggedIn) {
                _prefsManager.setNonLoggedInUuid(pingResult.getUuid());
            }
        });
    }

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quavaren.hubbard.ON_START");
        filter.addAction("com.quavaren.hubbard.ON_STOP");
        filter.addAction("com.quavaren.hubbard.USER_LOGGED_IN");
        filter.addAction("com.quavaren.hubbard.USER_LOGGED_OUT");
        filter.addAction(MediaService.ACTION_BUFFERING);
        filter.addAction(MediaService.ACTION_PLAYING);
        filter.addAction(MediaService.ACTION_PAUSED);
        filter.addAction(MediaService.ACTION_STOPPED);

        LocalBroadcastManager.getInstance(this).registerReceiver(_broadcastReceiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_broadcastReceiver);
    }

    /**
     * Worked example, logged in: last ping at 100000 and now 130000 gives 30000 elapsed, so the
     * delay is min(60000, 30000) = 30000. With 70000 elapsed, the delay becomes 100. A first call,
     * with _lastPingMillis at 0, always fires after 100.
     */
    private void schedulePing() {
        long delay;
        if (_isLoggedIn) {
            delay = PING_DELAY;
        } else {
            delay = NON_LOGGED_IN_PING_DELAY;
        }

        long currentTime = System.currentTimeMillis();
        long nextTime = _lastPingMillis + delay;
        if (currentTime - _lastPingMillis > delay) {
            delay = 100;
        } else {
            delay = Math.min(delay, nextTime - currentTime);
        }

        // postDelayed does not replace an earlier post, so repeated calls can queue duplicates;
        // the runnable removes them when it runs.
        _handler.postDelayed(_pingRunnable, delay);
    }

    private void cancelPing() {
        _handler.removeCallbacks(_pingRunnable);
    }

    private void doPing() {
        // Only one ping is kept in flight, and a newer ping cancels an older unanswered one.
        if (_pingCall != null) {
            _pingCall.cancel();
        }

        // The playing state is read before sending, so pings stop rescheduling themselves once
        // playback is no longer active.
        boolean isPlaying = _mediaService != null && _mediaService.isPlaying();

        Request request = new Request.Builder()
                .post(RequestBody.create(null, new byte[0]))
                .url(_pingUrl)
                .build();

        _pingCall = _okHttpClient.newCall(request);
        _pingCall.enqueue(this);
        // The timestamp marks when the request was queued, not when it completed, so the spacing
        // between pings holds even if responses are slow or fail.
        _lastPingMillis = System.currentTimeMillis();
        if (isPlaying) {
            schedulePing();
        }
    }

    /**
     * This uses the same catch-up arithmetic as schedulePing with a fixed 120000 delay. After more
     * than 120000 ms since the last check, it fires after 100.
     */
    private void scheduleRewardCheck() {
        long delay = REWARD_CHECK_DELAY;

        long currentTime = System.currentTimeMillis();
        long nextTime = _lastRewardCheckMillis + delay;
        if (currentTime - _lastRewardCheckMillis > delay) {
            delay = 100;
        } else {
            delay = Math.min(delay, nextTime - currentTime);
        }

        _handler.postDelayed(_rewardCheckRunnable, delay);
    }

    private void cancelRewardCheck() {
        _handler.removeCallbacks(_rewardCheckRunnable);
    }

    private void doRewardCheck() {
        Log.d(TAG, "doRewardCheck");

        if (_rewardCheckCall != null) {
            _rewardCheckCall.cancel();
        }

        Request request = new Request.Builder()
                .post(RequestBody.create(null, new byte[0]))
                .url(_rewardCheckUrl)
                .build();

        _rewardCheckCall = _okHttpClient.newCall(request);
        _rewardCheckCall.enqueue(this);
        _lastRewardCheckMillis = System.currentTimeMillis();
        // The self-rescheduling stops once the main activity is gone, and the next ON_START
        // restarts it.
        if (isMainActivityRunning()) {
            scheduleRewardCheck();
        }
    }

    private Runnable _pingRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing every other queued copy of this runnable collapses duplicates from repeated
            // schedule calls into a single run.
            _handler.removeCallbacks(this);
            doPing();
        }
    };

    private Runnable _rewardCheckRunnable = new Runnable() {
        @Override
        public void run() {
            _handler.removeCallbacks(this);
            doRewardCheck();
        }
    };

    private void schedulePositionUpdate() {
        _handler.postDelayed(_updatePositionRunnable, POSITION_UPDATE_DELAY);
    }

    private void cancelPositionUpdate() {
        _handler.removeCallbacks(_updatePositionRunnable);
    }

    private void updatePosition() {
        // Requiring all three conditions lets this method end its own loop: it re-posts only while
        // a podcast with a known duration is loaded.
        if (_lastMediaLink != null && _mediaService != null && _duration > 0) {
            int position = _mediaService.getCurrentPosition();
            if (position >= POSITION_START_FINISH_BUFFER) {
                if (position + POSITION_START_FINISH_BUFFER > _duration) {
                    position = 0;
                }
                _playPositionManager.setPlayPosition(_lastMediaLink, position);
            }

            // The next run is scheduled whether or not this position was saved, so a position
            // inside the first 15 seconds is retried 2 seconds later.
            schedulePositionUpdate();
        }
    }

    private Runnable _updatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            _handler.removeCallbacks(this);
            updatePosition();
        }
    };

    private boolean isMainActivityRunning() {
        return ((HubbardApplication) getApplication()).isMainActivityRunning();
    }

    /**
     * Caches the STREAM_MUSIC volume and acts only when a settings change actually moves it,
     * reacting when it reaches zero.
     */
    private class VolumeContentObserver extends ContentObserver {
        private final AudioManager systemAudioManager;
        private int currentVolume;

        VolumeContentObserver(Context context, Handler handler) {
            super(handler);
            // If the AudioManager is unavailable, currentVolume stays 0 and onChange returns
            // without doing anything.
            systemAudioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
            if (systemAudioManager != null) {
                currentVolume = systemAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            // Both forms of onChange are routed into the two-argument one, with a null uri.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "VolumeContentObserver.onChange: " + uri);

            if (systemAudioManager == null) return;

            int eventVolume = systemAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Settings changes unrelated to volume read back the same value and are ignored here.
            if (eventVolume != currentVolume) {
                Log.d(TAG, "VolumeContentObserver detected volume change: " + currentVolume
                        + " -> " + eventVolume);

                currentVolume = eventVolume;

                // This mirrors the check in ACTION_PLAYING: podcasts pause, and any other stream,
                // or no bound service, leads to a stop.
                if (eventVolume == 0) {
                    if (_mediaService != null && _mediaService.getStreamType() == MediaService.StreamType.PODCAST) {
                        MediaService.pause(HubbardMediaCompanionService.this);
                    } else {
                        MediaService.stop(HubbardMediaCompanionService.this);
                    }
                }
            }
        }

        /**
         * Returns the last cached value rather than a live query, which is what ACTION_PLAYING
         * compares against zero.
         */
        int getCurrentVolume() {
            return currentVolume;
        }
    }
}
