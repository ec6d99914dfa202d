/*
 * Drives a podcast screen: it loads a feed and hands its episodes to the view in pages of fifteen.
 * The feed comes from the cache provider, from a network request, or, for the downloads feed, from
 * the download manager's local episodes. It keeps _episode in step with whatever URL the shared
 * player is on, through the player callbacks and checkMedia, while a self-rescheduling runnable
 * pushes play progress every second. Download callbacks report progress for the selected episode.
 * detachView stops the timer, drops the download listener and cancels any pending request.
 */
package com.quavaren.hubbard.podcast;

import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.quavaren.hubbard.data.Podcast;
import com.quavaren.hubbard.download.DownloadManager;
import com.quavaren.hubbard.player.PlayPositionManager;
import com.quavaren.hubbard.player.PlayerHandler;
import com.quavaren.hubbard.player.PlayerManager;
import com.quavaren.media.queue.QueueItem;
import com.quavaren.media.queue.SimpleQueueItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PodcastPresenterImpl extends MvpBasePresenter<PodcastView>
        implements PodcastPresenter, Response.Listener<Podcast>, Response.ErrorListener, DownloadManager.DownloadListener {
    private static final String TAG = PodcastPresenterImpl.class.getSimpleName();
    /**
     * Number of episodes sent to the view per page; the first page after a load and each
     * loadMoreData call take at most this many.
     */
    private static final int PAGE_SIZE = 15;
    /**
     * Skip distance for the back and ahead buttons, in the same units as the player's position and
     * duration.
     */
    private static final int SKIP_TIME = 30 * 1000;

    private final PlayerHandler _playerHandler;
    private final RequestQueue _requestQueue;
    private final DownloadManager _downloadManager;
    private final PlayPositionManager _playPositionManager;
    private final PodcastCacheProvider _podcastCacheProvider;

    /**
     * Feed identifier, used both as the cache key and as the request target; it equals
     * DOWNLOADS_FEED on the downloaded-episodes screen.
     */
    private final String _feed;
    private final String _defaultImage;
    private final boolean _isDownloadsPodcast;

    /**
     * Set later through setPlayerManager and null until then, so most player-dependent methods
     * return early while it is missing.
     */
    private PlayerManager _playerManager;

    /**
     * In-flight feed request; it is nulled on response or error, so later cancels only reach a
     * live request.
     */
    private Podcast.PodcastRequest _podcastRequest;
    private Podcast _podcast;
    /**
     * Index of the next episode not yet sent to the view; loadData resets it to 0 and each page
     * advances it by up to PAGE_SIZE.
     */
    private int _dataPosition;
    /**
     * Episode shown in the player controls; this presenter listens to its download, and the player
     * callbacks compare its enclosure with the media id.
     */
    private Podcast.Episode _episode;

    /**
     * Saved resume position for _episode, applied on the next onPlaying for it and then zeroed; 0
     * means no seek.
     */
    private int _seekOnPlay;
    /**
     * True while the user drags the progress bar, so updateTime stops overwriting the dragged
     * position.
     */
    private boolean _isTrackingPosition;

    /**
     * Pushes the position to the view and then reschedules itself after 1000 ms; onPlaying and
     * checkMedia start the loop by calling run(), and onBuffering, onStopped and detachView end it
     * with cancel().
     */
    private final Runnable _playerUpdater = new Runnable() {
        @Override
        public void run() {
            updateTime();
            _playerHandler.runDelayed(this, 1000);
        }
    };

    PodcastPresenterImpl(PlayerHandler playerHandler, RequestQueue requestQueue,
                         DownloadManager downloadManager, PlayPositionManager playPositionManager,
                         PodcastCacheProvider podcastCacheProvider,
                         String feed, String defaultImage) {
        _playerHandler = playerHandler;
        _requestQueue = requestQueue;
        _downloadManager = downloadManager;
        _playPositionManager = playPositionManager;
        _podcastCacheProvider = podcastCacheProvider;
        _feed = feed;
        _defaultImage = defaultImage;
        // The downloads screen is recognised by the feed value alone; it skips the network and
        // checkMedia never auto-selects its first episode.
        _isDownloadsPodcast = DOWNLOADS_FEED.equals(feed);
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);

        // Stop the one-second loop so it no longer pushes progress after detach.
        _playerHandler.cancel(_playerUpdater);

        if (_episode != null) {
            _downloadManager.cancelListener(_episode.getEnclosure(), this);
        }

        if (_podcastRequest != null) {
            _podcastRequest.cancel();
            _podcastRequest = null;
        }

        _podcastCacheProvider.setPodcastPlayerVisible(false);
    }

    @Override
    public String getDefaultImageUri() {
        // The podcast's own image wins; the configured default is used before a load or when the
        // feed has no image.
        return _podcast != null && _podcast.getImage() != null ? _podcast.getImage() : _defaultImage;
    }

    @Override
    public boolean shouldShowRemoveButton() {
        return _isDownloadsPodcast;
    }

    @Override
    public void loadData() {
        _dataPosition = 0; // Reset data position to first page

        if (_isDownloadsPodcast) { // Custom feed for downloaded episodes
            // Goes through onResponse, so the local list is also stored in the cache provider
            // under the feed key.
            onResponse(new Podcast(DOWNLOADS_FEED, null, _downloadManager.getEpisodes()));
        } else {
            PodcastView view = getView();
            if (view != null) {
                view.showLoading();
            }

            // Cancel the earlier request so its response cannot overwrite this load.
            if (_podcastRequest != null) {
                _podcastRequest.cancel();
            }

            // A cached copy avoids the network; on a miss the request reports back through
            // onResponse or onErrorResponse.
            Podcast podcast = _podcastCacheProvider.getPodcast(_feed, true);
            if (podcast != null) {
                onPodcastLoaded(podcast);
            } else {
                _podcastRequest = new Podcast.PodcastRequest(_feed, this, this);
                _requestQueue.add(_podcastRequest);
            }
        }
    }

    /**
     * Returns whether more pages remain. Example: 40 episodes at position 30 adds episodes 30 to
     * 39, moves the position to 40 and returns false. With no podcast yet it restarts loading and
     * returns true, so the caller keeps asking.
     */
    @Override
    public boolean loadMoreData() {
        Log.d(TAG, "loadMoreData");
        if (_podcast == null) {
            loadData();
            return true;
        }

        List<Podcast.Episode> episodes = _podcast.getEpisodes();
        int size = episodes.size();
        if (_dataPosition < size) {
            int nextPosition = Math.min(size, _dataPosition + PAGE_SIZE);
            List<Podcast.Episode> data = episodes.subList(_dataPosition, nextPosition);
            _dataPosition = nextPosition;
            if (getView() != null) {
                getView().addData(data);
            }
        }

        return _dataPosition < size;
    }

    @Override
    public void onDownloadClick() {
        // Status 2: episode already downloaded
        if (_episode != null && _downloadManager.getStatus(_episode.getEnclosure()) != DownloadManager.STATUS_COMPLETE) {
            // The image falls back from the episode to the podcast to the default, in the same
            // order as onEpisodeSelected.
            String imageUri = _episode.getImage();
            if (imageUri == null) {
                imageUri = _podcast.getImage() == null ? _defaultImage : _podcast.getImage();
            }
            _downloadManager.download(_episode, imageUri, this);

            PodcastView view = getView();
            if (view != null) {
                view.showDownloadingProgress(0);

                // The first-download notice appears only once, because the manager records that it
                // was shown.
                if (!_downloadManager.hasShownFirstDownloadMessage()) {
                    view.showFirstDownloadMessage();
                    _downloadManager.setFirstDownloadMessageShown();
                }
            }
        }
    }

    @Override
    public void onPlayProgressDragStart() {
        _isTrackingPosition = true;
    }

    @Override
    public void onPlayProgressDragChange(int progress, int max) {
        // Ignores drags not begun through onPlayProgressDragStart, and a max of 0, which would
        // divide by zero below.
        if (!_isTrackingPosition || max <= 0 || _playerManager == null) {
            return;
        }

        int duration = _playerManager.getDuration();
        if (duration <= 0) {
            return;
        }

        // Scales bar units to player time unless they already match. Example: progress 250 of max
        // 1000 on a duration of 60000 gives 15000.
        int dest = duration == max ? progress : (int) ((float) progress / max * duration);
        if (getView() != null) {
            getView().showPlayProgress(dest, duration);
        }
    }

    @Override
    public void onPlayProgressDragStop(int progress, int max) {
        // Tracking is cleared first, so updateTime resumes even when the early returns skip the
        // seek.
        _isTrackingPosition = false;
        if (_playerManager == null) {
            return;
        }

        int duration = _playerManager.getDuration();
        if (duration <= 0) {
            return;
        }

        int dest = duration == max ? progress : (int) ((float) progress / max * duration);
        _playerManager.seek(dest);
        if (getView() != null) {
            getView().showPlayProgress(dest, duration);
        }
    }

    @Override
    public void onPlayClick(boolean isPlaying) {
        if (_playerManager == null || _episode == null) {
            return;
        }

        if (isPlaying) {
            _playerManager.stop();
        } else {
            // At zero volume the user gets an unmute prompt instead of playback.
            if (_playerManager.getVolume() > 0) {
                playEpisode(_episode);
            } else {
                if (getView() != null) {
                    getView().showUnmuteToListen();
                }
            }
        }
    }

    @Override
    public void onSkipBackClick() {
        // Skipping only applies while the player is playing this screen's selected episode.
        if (_playerManager == null || _episode == null || !_episode.getEnclosure().equals(_playerManager.getCurrentUrl()) ||
                !_playerManager.isPlaying()) {
            return;
        }

        // Clamped at 0. Example: position 12000 goes to 0, and 45000 goes to 15000.
        int pos = Math.max(_playerManager.getPosition() - SKIP_TIME, 0);
        _playerManager.seek(pos);
        if (getView() != null) {
            int max = _playerManager.getDuration();
            getView().showPlayProgress(pos, max);
        }
    }

    @Override
    public void onSkipAheadClick() {
        if (_playerManager == null || _episode == null || !_episode.getEnclosure().equals(_playerManager.getCurrentUrl()) ||
                !_playerManager.isPlaying()) {
            return;
        }

        int max = _playerManager.getDuration();
        // Clamped to 500 before the end. Example: duration 100000 and position 80000 give
        // min(110000, 99500) = 99500.
        int pos = Math.min(_playerManager.getPosition() + SKIP_TIME, max - 500);
        _playerManager.seek(pos);
        if (getView() != null) {
            getView().showPlayProgress(pos, max);
        }
    }

    @Override
    public void onEpisodeSelected(Podcast.Episode episode) {
        // A user selection asks for playback, unlike the automatic selections made by checkMedia.
        onEpisodeSelected(episode, true);
    }

    @Override
    public void onDownloadRemoveClick(Podcast.Episode episode) {
        if (getView() != null) {
            getView().showRemoveDownloadConfirmation(episode);
        }
    }

    @Override
    public void onDownloadRemoveConfirmed(Podcast.Episode episode) {
        _downloadManager.remove(episode.getEnclosure());
        // Reload so the list no longer shows the removed episode.
        loadData();
    }

    @Override
    public void onPlayerShown() {
        _podcastCacheProvider.setPodcastPlayerVisible(true);
    }

    @Override
    public void onPlayerHidden() {
        _podcastCacheProvider.setPodcastPlayerVisible(false);
    }

    @Override
    public void setPlayerManager(PlayerManager playerManager) {
        _playerManager = playerManager;
        // Brings the view in line with whatever the player already holds.
        checkMedia();
    }

    @Override
    public void onBuffering(String mediaId) {
        PodcastView view = getView();
        if (_episode != null && _episode.getEnclosure().equals(mediaId)) {
            if (view != null) {
                view.showBuffering();
            }
            _playerHandler.cancel(_playerUpdater);
        } else if (view != null) {
            view.showPaused();
        }
    }

    @Override
    public void onPlaying(String mediaId) {
        PodcastView view = getView();
        if (_episode != null && _episode.getEnclosure().equals(mediaId)) {
            if (view != null) {
                view.showPlaying();
            }
            // The stored resume position is applied once; zeroing it stops later onPlaying
            // callbacks from seeking back.
            if (_seekOnPlay != 0) {
                _playerManager.seek(_seekOnPlay);
                _seekOnPlay = 0;
            }
            _playerUpdater.run();
        } else {
            // Another URL is playing; checkMedia may switch _episode to it, so the match is
            // checked again afterwards.
            checkMedia();
            // Only update view if another episode is playing
            if (_episode == null || !_episode.getEnclosure().equals(mediaId)) {
                if (view != null) {
                    view.showPaused();
                }
            }
        }
    }

    @Override
    public void onStopped() {
        if (getView() != null) {
            getView().showPaused();
        }
        _playerHandler.cancel(_playerUpdater);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Clear the field so later cancels skip the finished request.
        _podcastRequest = null;
        Log.e(TAG, "Error loading podcast: " + error.getMessage(), error);
        if (getView() != null) {
            getView().showError();
        }
    }

    @Override
    public void onResponse(Podcast response) {
        _podcastRequest = null;
        // Cache before showing, so later loadData calls for this feed can skip the request.
        _podcastCacheProvider.setPodcast(_feed, response);
        onPodcastLoaded(response);
    }

    @Override
    public void onProgressUpdate(String enclosure, int cur, int total) {
        Log.d(TAG, "onProgressUpdate: " + cur + " / " + total);
        // Percent from 0 to 100; a total of 0 or less reports 0. Example: cur 3 of total 12 gives
        // 25.
        float progress = 0;
        if (total > 0) {
            progress = ((float) cur / total) * 100f;
        }

        if (getView() != null) {
            getView().showDownloadingProgress(progress);
        }
    }

    @Override
    public void onComplete(String enclosure) {
        Log.d(TAG, "onComplete");
        if (getView() != null) {
            getView().showDownloadComplete();
        }
    }

    @Override
    public void onFailure(String enclosure) {
        Log.d(TAG, "onFailure");
        if (getView() != null) {
            getView().showDownloadFailed();
        }
    }

    private void updateTime() {
        PodcastView view = getView();
        if (view == null || _playerManager == null) {
            return;
        }

        int duration = _playerManager.getDuration();
        int position = _playerManager.getPosition();
        // Skipped during a drag so the timer does not fight the user's thumb; a duration of 0 or
        // less is not drawn.
        if (!_isTrackingPosition && duration > 0) {
            view.showPlayProgress(position, duration);
        }
    }

    /**
     * Unlike loadMoreData this calls setData with the page at _dataPosition, which loadData resets
     * to 0 before every load.
     */
    private void onPodcastLoaded(Podcast podcast) {
        _podcast = podcast;
        PodcastView view = getView();
        if (view != null) {
            view.setDefaultImage(_podcast.getImage() == null ? _defaultImage : _podcast.getImage());
        }
        int size = _podcast.getEpisodes().size();
        if (size > 0) {
            // checkMedia needs a non-empty _podcast, so it only runs after the field is set.
            checkMedia();
            if (view != null) {
                List<Podcast.Episode> episodes = _podcast.getEpisodes();
                if (_dataPosition < size) {
                    int nextPosition = Math.min(size, _dataPosition + PAGE_SIZE);
                    List<Podcast.Episode> data = episodes.subList(_dataPosition, nextPosition);
                    _dataPosition = nextPosition;
                    view.setData(data);
                }
            }
        } else if (view != null) {
            view.showEmpty();
        }
    }

    private void playEpisode(Podcast.Episode episode) {
        // Build queue of all podcast episodes, starting playback at the selected episode
        List<Podcast.Episode> episodes = _podcast.getEpisodes();
        int index = -1;
        if (episodes != null) {
            index = episodes.indexOf(episode);
        }
        // An episode not found in the list plays as a one-item queue.
        if (index == -1) {
            index = 0;
            episodes = Collections.singletonList(episode);
        }

        List<QueueItem> queue = new ArrayList<>(episodes.size());
        String defaultImage = _podcast.getImage() == null ? _defaultImage : _podcast.getImage();
        for (Podcast.Episode e : episodes) {
            // Each item carries the remote enclosure and the download manager's local URI for it,
            // with the image falling back to the podcast image and then the default.
            queue.add(new SimpleQueueItem(e.getEnclosure(),
                    _downloadManager.getLocalUri(e.getEnclosure()),
                    e.getTitle(), e.getImage() == null ? defaultImage : e.getImage()));
        }

        // index is the selected episode's position in the queue, so playback starts there.
        _playerManager.playPodcastEpisode(index, queue);
    }

    private void onEpisodeSelected(Podcast.Episode episode, boolean play) {
        // Comparison is by reference, so selecting the same instance again does nothing, not even
        // a view refresh.
        if (_episode == episode) {
            return;
        } else if (_episode != null) {
            // Stop listening to the old episode's download so its progress no longer reaches this
            // view.
            _downloadManager.cancelListener(_episode.getEnclosure(), this);
        }

        _episode = episode;
        // The resume point is read here, and onPlaying applies it once playback starts.
        _seekOnPlay = _playPositionManager.getPlayPosition(_episode.getEnclosure());

        String imageUri = _episode.getImage();
        if (imageUri == null) {
            imageUri = _podcast.getImage() == null ? _defaultImage : _podcast.getImage();
        }

        // Status 1: download in progress, re-attach listener; status 2: downloaded
        int status = _downloadManager.getStatus(episode.getEnclosure());
        if (status == DownloadManager.STATUS_IN_PROGRESS) {
            _downloadManager.download(episode, imageUri, this);
        }

        if (play && _playerManager != null && _playerManager.getVolume() > 0) {
            playEpisode(episode);
        } else {
            // Reused below to pick the initial control state: buffering when playback was started,
            // otherwise paused.
            play = false;
        }

        PodcastView view = getView();
        if (view != null) {
            view.setActiveEpisode(episode);

            if (status == DownloadManager.STATUS_COMPLETE) {
                view.showDownloadComplete();
            } else if (status == DownloadManager.STATUS_IN_PROGRESS) {
                view.showDownloadingProgress(0);
            }

            if (play) {
                view.showBuffering();
            } else {
                view.showPaused();
            }
        }
    }

    private void checkMedia() {
        // Needs both a player and a non-empty feed; it is called from setPlayerManager, onPlaying
        // and onPodcastLoaded, and does its work once both exist.
        if (_playerManager == null || _podcast == null || _podcast.getEpisodes().size() == 0) {
            return;
        }

        // See if the player's current media is one of this podcast's episodes
        Podcast.Episode foundEpisode = null;
        String currentUrl = _playerManager.getCurrentUrl();
        if (currentUrl != null) {
            for (Podcast.Episode episode : _podcast.getEpisodes()) {
                if (currentUrl.equals(episode.getEnclosure())) {
                    foundEpisode = episode;
                    break;
                }
            }
        }

        PodcastView view = getView();

        if (foundEpisode == null) {
            // Show the first episode if not playing a different podcast or podcast is not playing
            // Not applicable for downloads podcast
            if (!_isDownloadsPodcast && (currentUrl == null || !_playerManager.isPlaying())) {
                // On a fresh screen this makes episode 0 the active one without starting it.
                onEpisodeSelected(_podcast.getEpisodes().get(0), false);
                _podcastCacheProvider.setPodcastPlayerVisible(true);
            }
        } else {
            // When foundEpisode is already selected, onEpisodeSelected returns at once, and the
            // state refresh below still runs.
            onEpisodeSelected(foundEpisode, false);
            _podcastCacheProvider.setPodcastPlayerVisible(true);
            if (view != null) {
                if (_playerManager.isBuffering()) {
                    view.showBuffering();
                } else if (_playerManager.isPlaying()) {
                    view.showPlaying();
                } else {
                    view.showPaused();
                }
            }

            // Start the per-second loop while playing; otherwise draw the position once.
            if (_playerManager.isPlaying()) {
                _playerUpdater.run();
            } else {
                updateTime();
            }
        }
    }
}
