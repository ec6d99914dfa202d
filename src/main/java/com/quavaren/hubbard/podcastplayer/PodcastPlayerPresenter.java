/*
 * Declares the user and broadcast events the podcast player view forwards, on top of the playback
 * callbacks inherited from PlayerPresenter.
 */
package com.quavaren.hubbard.podcastplayer;

import com.quavaren.hubbard.player.PlayerPresenter;

interface PodcastPlayerPresenter extends PlayerPresenter<PodcastPlayerView> {
	void onPlayProgressDragStart();

	void onPlayProgressDragChange(int progress, int max);

	void onPlayProgressDragStop(int progress, int max);

	void onPlayClick(boolean isCurrentlyPlaying);

	void onViewClick();

	void onSwipeDismiss();

	void onPodcastPlayerShown();

	void onPodcastPlayerHidden();
}
