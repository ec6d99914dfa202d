/*
 * Declares what PodcastFragment asks of its presenter: loading the feed and its further pages,
 * tracking whether the player row is visible, and acting on episode, download, playback and seek
 * events. The view it drives is fixed by PlayerPresenter.
 */
package com.quavaren.hubbard.podcast;

import com.quavaren.hubbard.data.Podcast;
import com.quavaren.hubbard.player.PlayerPresenter;

interface PodcastPresenter extends PlayerPresenter<PodcastView> {

    /**
     * PodcastFragment.DOWNLOADS_PODCAST passes this marker as the feed URL.
     */
    String DOWNLOADS_FEED = "DOWNLOADS_FEED";

    void loadData();
    /**
     * The fragment asks again at the list's bottom only while the previous call returned true.
     */
    boolean loadMoreData();

    void onPlayerShown();
    void onPlayerHidden();

    String getDefaultImageUri();
    boolean shouldShowRemoveButton();

    void onEpisodeSelected(Podcast.Episode episode);
    void onDownloadClick();
    void onDownloadRemoveClick(Podcast.Episode episode);
    void onDownloadRemoveConfirmed(Podcast.Episode episode);
    void onSkipBackClick();
    void onSkipAheadClick();
    void onPlayClick(boolean isPlaying);
    void onPlayProgressDragStart();
    void onPlayProgressDragChange(int progress, int max);
    void onPlayProgressDragStop(int progress, int max);
}
