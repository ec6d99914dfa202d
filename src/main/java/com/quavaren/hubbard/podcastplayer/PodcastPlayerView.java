/*
 * Operations the presenter uses to drive the podcast player bar: episode, play state, progress,
 * visibility and an unmute prompt.
 */
package com.quavaren.hubbard.podcastplayer;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.quavaren.hubbard.data.Podcast;

interface PodcastPlayerView extends MvpView {
	void setEpisode(Podcast.Episode episode, String defaultImage);

	void showPlaying();

	void showPaused();

	void showPlayProgress(int currentPosition, int duration);

	void showPlayer();

	void hidePlayer();

	void showUnmuteToListen();
}
