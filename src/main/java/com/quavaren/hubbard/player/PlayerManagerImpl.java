/*
 * Wraps a bound MediaService for a player presenter. Commands go to the service through its static
 * helpers, and state changes come back as local broadcasts that the receiver turns into presenter
 * callbacks. The constructor registers that receiver and attaches this manager to the presenter;
 * release() undoes both and must run before the instance is dropped. Whether the last item
 * finished is cached from the most recent paused or stopped broadcast.
 */
package com.quavaren.hubbard.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.MediaService;
import com.quavaren.media.queue.PlayQueue;
import com.quavaren.media.queue.QueueItem;

import java.util.List;

class PlayerManagerImpl implements PlayerManager {
    private final static String TAG = PlayerManagerImpl.class.getSimpleName();

    private final PlayerPresenter<?> _playerPresenter;
    private final MediaService _mediaService;
    /**
     * Set only on a paused or stopped broadcast, from the service's own flag; every other handled
     * broadcast resets it to false.
     */
    private boolean _wasCompleted;

    PlayerManagerImpl(PlayerPresenter<?> playerPresenter, MediaService mediaService) {
        Log.d(TAG, "constructor");
        _playerPresenter = playerPresenter;
        _mediaService = mediaService;

        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaService.ACTION_BUFFERING);
        filter.addAction(MediaService.ACTION_PLAYING);
        filter.addAction(MediaService.ACTION_PAUSED);
        filter.addAction(MediaService.ACTION_STOPPED);
        // Only the four actions in the filter reach the receiver; release() must unregister this
        // same receiver instance.
        LocalBroadcastManager.getInstance(_mediaService).registerReceiver(_broadcastReceiver, filter);
        // Gives the presenter this manager; release() later sets it back to null.
        _playerPresenter.setPlayerManager(this);
    }

    @Override
    public void playPodcastEpisode(int position, List<QueueItem> playQueue) {
        if (playQueue==null) {
            return;
        }
        // A null list or an out-of-range index is ignored, e.g. position 3 in a 3-item list does
        // nothing.
        if (position < 0 || position >= playQueue.size()) {
            return;
        }

        final PlayQueue queueManager = PlayQueue.getInstance();

        // Playback resumes only when the chosen item is the queue's current item and the service
        // is paused. Any other choice replaces the queue and plays from the new position.
        if (playQueue.get(position).equals(queueManager.current()) && _mediaService.isPaused()) {
            // resume
            MediaService.resume(_mediaService);
        } else {
            // The queue contents and start position are set before the service is told to play the
            // queue, with autoplay switched on.
            queueManager.setItems(position, playQueue);
            MediaService.queueAutoplayOn(_mediaService);
            MediaService.playQueue(_mediaService);
        }
    }

    @Override
    public void playAlert(String url, String title) {
        // url must not be null, since equals is called on it. A paused service already on this
        // stream resumes; otherwise the stream starts afresh with the given title.
        if (url.equals(_mediaService.getOriginalStreamUrl()) && _mediaService.isPaused()) {
            // resume
            MediaService.resume(_mediaService);
        } else {
            MediaService.playPodcast(_mediaService, Uri.parse(url), title);
        }

    }

    @Override
    public void stop() {
        // Podcast streams are paused, which keeps them resumable through playPodcastEpisode; every
        // other stream type is stopped.
        if (_mediaService.getStreamType()== MediaService.StreamType.PODCAST) {
            MediaService.pause(_mediaService);
        } else {
            MediaService.stop(_mediaService);
        }
    }

    @Override
    public void seek(int position) {
        _mediaService.seekTo(position);
    }

    @Override
    public String getCurrentUrl() {
        // Only podcast streams report a URL; any other stream type gives null.
        if (_mediaService.getStreamType()!= MediaService.StreamType.PODCAST) {
            return null;
        }

        return _mediaService.getOriginalRemoteStreamUrl();
    }

    @Override
    public boolean isPlaying() {
        return _mediaService.isPlaying();
    }

    @Override
    public boolean isBuffering() {
        return _mediaService.isBuffering();
    }

    @Override
    public int getDuration() {
        return _mediaService.getDuration();
    }

    @Override
    public int getPosition() {
        return _mediaService.getCurrentPosition();
    }

    @Override
    public boolean wasCompleted() {
        return _wasCompleted;
    }

    @Override
    public int getVolume() {
        // Returns the music stream volume index, or 0 when no audio manager is available.
        AudioManager mgr = _mediaService !=null ? (AudioManager)_mediaService.getSystemService(Context.AUDIO_SERVICE) : null;
        return mgr != null ? mgr.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
    }

    private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each callback reads the current remote URL from the service when the broadcast
            // arrives.
            Log.d(TAG, "broadcastReceiver: " + action  + " - " + _mediaService.getOriginalRemoteStreamUrl());

            if (action!=null) {
                // Cleared first, so a playing or buffering event always leaves it false.
                _wasCompleted = false;
                switch (action) {
                    case MediaService.ACTION_PLAYING:
                        _playerPresenter.onPlaying(_mediaService.getOriginalRemoteStreamUrl());
                        break;
                    case MediaService.ACTION_BUFFERING:
                        _playerPresenter.onBuffering(_mediaService.getOriginalRemoteStreamUrl());
                        break;
                    // Paused and stopped share one path: both record whether the service completed
                    // the item and tell the presenter that playback stopped.
                    case MediaService.ACTION_PAUSED:
                    case MediaService.ACTION_STOPPED:
                        _wasCompleted = _mediaService.wasCompleted();
                        _playerPresenter.onStopped();
                        break;
                }
            }
        }
    };

    /**
     * After this call no broadcast from the service reaches the presenter through this instance.
     */
    void release() {
        LocalBroadcastManager.getInstance(_mediaService).unregisterReceiver(_broadcastReceiver);
        _playerPresenter.setPlayerManager(null);
    }
}
