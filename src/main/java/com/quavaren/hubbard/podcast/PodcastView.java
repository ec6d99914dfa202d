/*
 * Screen contract that the podcast presenter drives: feed states such as loading, error and empty,
 * and episode paging, where setData receives the first page and addData each later one. It also
 * covers download status given as a 0–100 percent, and player controls whose progress is a
 * position over a duration.
 */
package com.quavaren.hubbard.podcast;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.quavaren.hubbard.data.Podcast;

import java.util.List;

interface PodcastView extends MvpView {
    void setDefaultImage(String defaultImage);

    void showLoading();

    void showError();

    void showEmpty();

    void setData(List<Podcast.Episode> data);

    void addData(List<Podcast.Episode> data);
    
    void showDownloadingProgress(float progress);

    void showDownloadComplete();

    void showDownloadFailed();

    void showUnmuteToListen();

    void showFirstDownloadMessage();

    void showRemoveDownloadConfirmation(Podcast.Episode episode);

    void setActiveEpisode(Podcast.Episode episode);

    void showPlayProgress(int position, int duration);

    void showPlaying();

    void showPaused();

    void showBuffering();
}
