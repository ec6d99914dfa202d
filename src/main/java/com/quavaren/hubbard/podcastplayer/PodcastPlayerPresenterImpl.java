/*
 * Decides what the player bar shows by matching the URL now playing in the PlayerManager, first
 * against the configured podcasts and then against downloaded episodes. Nothing happens until
 * setPlayerManager supplies a manager. Playback callbacks, the player-hidden broadcast and the
 * manager itself all trigger checkMedia, which caches the matched podcast, episode, default image
 * and index. While playing, _playerUpdater reschedules itself every second through the
 * PlayerHandler to refresh progress. It is cancelled on stop, buffering, dismissal or the
 * player-shown broadcast, and seek drags set _isTrackingPosition so timed refreshes don't move the
 * thumb under the user.
 */
package com.quavaren.hubbard.podcastplayer;

import android.util.Log;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.quavaren.hubbard.HubbardDataProvider;
import com.quavaren.hubbard.data.Podcast;
import com.quavaren.hubbard.data.PodcastInfo;
import com.quavaren.hubbard.download.DownloadManager;
import com.quavaren.hubbard.player.PlayerHandler;
import com.quavaren.hubbard.player.PlayerManager;
import com.quavaren.hubbard.podcast.PodcastCacheProvider;
import com.quavaren.hubbard.podcast.PodcastFragment;
import com.quavaren.media.queue.QueueItem;
import com.quavaren.media.queue.SimpleQueueItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PodcastPlayerPresenterImpl extends MvpBasePresenter<PodcastPlayerView> implements PodcastPlayerPresenter {

	private final HubbardDataProvider _dataProvider;
	private final PlayerHandler _playerHandler;
	private final DownloadManager _downloadManager;
	private final PodcastCacheProvider _podcastCacheProvider;
	private final List<PodcastInfo> _podcasts;

	/**
	 * True between drag start and drag stop; updateTime skips redrawing progress while it is set.
	 */
	private boolean _isTrackingPosition;

	private PlayerManager _playerManager;

	private String _defaultImage;
	/**
	 * Position in _podcasts of the matched podcast; equal to the list size for a downloaded
	 * episode, or -1 when nothing matched.
	 */
	private int _podcastIndex;
	private Podcast _podcast;
	private Podcast.Episode _episode;

	PodcastPlayerPresenterImpl(HubbardDataProvider dataProvider, PlayerHandler playerHandler,
							   DownloadManager downloadManager, PodcastCacheProvider podcastCacheProvider,
							   List<PodcastInfo> podcasts) {
		_dataProvider = dataProvider;
		_playerHandler = playerHandler;
		_downloadManager = downloadManager;
		_podcastCacheProvider = podcastCacheProvider;
		_podcasts = podcasts;
	}

	@Override
	public void onPlayProgressDragStart() {
		_isTrackingPosition = true;
	}

	@Override
	public void onPlayProgressDragChange(int progress, int max) {
		if (_isTrackingPosition && max > 0 && _playerManager != null) {
			int duration = _playerManager.getDuration();
			if (duration > 0) {
				if (duration != max) {
					// The bar's maximum can differ from the duration, as with the placeholder of
					// 100: progress 50 of max 100 with duration 200000 becomes 100000. The float
					// cast avoids integer division to zero.
					progress = (int) ((float) progress / max * duration);
				}
				if (getView() != null) {
					getView().showPlayProgress(progress, duration);
				}
			}
		}
	}

	@Override
	public void onPlayProgressDragStop(int progress, int max) {
		_isTrackingPosition = false;
		if (_playerManager != null) {
			int duration = _playerManager.getDuration();
			if (duration > 0) {
				if (duration != max) {
					progress = (int) ((float) progress / max * duration);
				}
				// Seeks in the player's own units after the bar value is scaled to the duration.
				_playerManager.seek(progress);
				if (getView() != null) {
					getView().showPlayProgress(progress, duration);
				}
			}
		}
	}

	@Override
	public void onPlayClick(boolean isCurrentlyPlaying) {
		if (_playerManager != null && _episode != null) {
			if (isCurrentlyPlaying) {
				_playerManager.stop();
			} else if (_playerManager.getVolume() > 0) {
				playEpisode(_episode);
			} else if (getView() != null) {
				getView().showUnmuteToListen();
			}
		}
	}

	@Override
	public void onViewClick() {
		// An index equal to the list size marks an episode found among downloads, which opens the
		// downloads list.
		if (_podcastIndex == _podcasts.size()) {
			_dataProvider.showPodcast(PodcastFragment.DOWNLOADS_PODCAST);
		} else if (_podcastIndex >= 0) {
			_dataProvider.showPodcast(_podcasts.get(_podcastIndex));
		}
	}

	@Override
	public void onSwipeDismiss() {
		if (getView() != null) {
			getView().hidePlayer();
		}
		// Stops only when the dismissed episode is still the one playing, so other media keeps
		// running.
		if (_playerManager != null &&
				_episode != null &&
				_episode.getEnclosure().equals(_playerManager.getCurrentUrl()) &&
				_playerManager.isPlaying()) {
			_playerManager.stop();
		}
		_playerHandler.cancel(_playerUpdater);
	}

	@Override
	public void onPodcastPlayerShown() {
		if (getView() != null) {
			getView().hidePlayer();
		}
		_playerHandler.cancel(_playerUpdater);
	}

	@Override
	public void onPodcastPlayerHidden() {
		checkMedia();
	}

	// PlayerPresenter
	@Override
	public void setPlayerManager(PlayerManager playerManager) {
		_playerManager = playerManager;
		checkMedia();
	}

	@Override
	public void onBuffering(String url) {
		PodcastPlayerView view = getView();
		if (_episode != null && _episode.getEnclosure().equals(url)) {
			if (view != null) {
				view.showPlaying();
			}
			// Progress ticks pause while buffering; onPlaying restarts them.
			_playerHandler.cancel(_playerUpdater);
		} else {
			checkMedia();
		}
	}

	@Override
	public void onPlaying(String url) {
		PodcastPlayerView view = getView();
		if (_episode != null && _episode.getEnclosure().equals(url)) {
			if (view != null) {
				view.showPlaying();
			}
			_playerUpdater.run();
		} else {
			// A different URL means other media is playing, so the episode is looked up again.
			checkMedia();
		}
	}

	@Override
	public void onStopped() {
		if (getView() != null) {
			getView().showPaused();
		}
		_playerHandler.cancel(_playerUpdater);
	}
	// End PlayerPresenter

	private final Runnable _playerUpdater = new Runnable() {
		@Override
		public void run() {
			updateTime();

			_playerHandler.runDelayed(this, 1000L);
		}
	};

	private void updateTime() {
		PodcastPlayerView view = getView();
		if (view != null && _playerManager != null) {
			int duration = _playerManager.getDuration();
			int position = _playerManager.getPosition();
			if (!_isTrackingPosition && duration > 0) {
				view.showPlayProgress(position, duration);
			}
		}
	}

	private void playEpisode(Podcast.Episode episode) {
		// Queues the podcast's whole episode list starting at this episode, or a one-item queue
		// when the episode isn't in that list; each item carries the download manager's local URI
		// for its enclosure.
		List<Podcast.Episode> episodes = _podcast.getEpisodes();
		int startIndex = episodes != null ? episodes.indexOf(episode) : -1;
		if (startIndex == -1) {
			startIndex = 0;
			episodes = Collections.singletonList(episode);
		}
		List<QueueItem> items = new ArrayList<>(episodes.size());
		String image = _podcast.getImage() == null ? _defaultImage : _podcast.getImage();
		for (Podcast.Episode e : episodes) {
			items.add(new SimpleQueueItem(e.getEnclosure(),
					_downloadManager.getLocalUri(e.getEnclosure()),
					e.getTitle(),
					e.getImage() == null ? image : e.getImage()));
		}
		_playerManager.playPodcastEpisode(startIndex, items);
	}

	private void checkMedia() {
		if (_playerManager == null) {
			return;
		}
		PodcastPlayerView view = getView();
		String url = _playerManager.getCurrentUrl();
		Log.d("PodcastPlayer", "checkMedia: " + url + " playing: " + _playerManager.isPlaying());
		if (url != null && _playerManager.isPlaying()) {
			_podcastIndex = findPodcastAndEpisode(url);
			if (_podcastIndex >= 0) {
				if (view != null) {
					view.setEpisode(_episode, _defaultImage);
					view.showPlaying();
				}
				// When the podcast player reports itself visible, this bar stays hidden even
				// though an episode matched.
				if (!_podcastCacheProvider.isPodcastPlayerVisible()) {
					_playerUpdater.run();
					if (view != null) {
						view.showPlayer();
					}
				} else if (view != null) {
					Log.d("PodcastPlayer", "found episode " + _podcastIndex + ", but is visible");
					view.hidePlayer();
				}
			} else if (view != null) {
				view.hidePlayer();
			}
		} else if (view != null) {
			view.hidePlayer();
		}
	}

	/**
	 * Searches cached podcasts in config order, so the first enclosure match wins, and then the
	 * downloaded episodes wrapped in an unnamed Podcast. It sets _defaultImage, _podcast and
	 * _episode on a match and clears all three when nothing matches.
	 */
	private int findPodcastAndEpisode(String url) {
		int size = _podcasts.size();
		for (int i = 0; i < size; i++) {
			Podcast podcast = _podcastCacheProvider.getPodcast(_podcasts.get(i).getUrl(), false);
			if (podcast == null) {
				continue;
			}
			for (Podcast.Episode e : podcast.getEpisodes()) {
				if (url.equals(e.getEnclosure())) {
					_defaultImage = _podcasts.get(i).getImage();
					_podcast = podcast;
					_episode = e;
					return i;
				}
			}
		}

		List<Podcast.Episode> episodes = _downloadManager.getEpisodes();
		for (Podcast.Episode e : episodes) {
			if (url.equals(e.getEnclosure())) {
				_defaultImage = null;
				_podcast = new Podcast(null, null, episodes);
				_episode = e;
				return size;
			}
		}

		_defaultImage = null;
		_podcast = null;
		_episode = null;
		return -1;
	}
}
