/*
 * Declares a store of fetched podcasts keyed by feed URL, plus a shared flag for whether the
 * player row is on screen. PodcastFragment gets it by casting its Application.
 */
package com.quavaren.hubbard.podcast;

import com.quavaren.hubbard.data.Podcast;

public interface PodcastCacheProvider {

    String ACTION_PODCAST_PLAYER_SHOWN = "com.quavaren.hubbard.ACTION_PODCAST_PLAYER_SHOWN";
    String ACTION_PODCAST_PLAYER_HIDDEN = "com.quavaren.hubbard.ACTION_PODCAST_PLAYER_HIDDEN";

    void setPodcast(String url, Podcast podcast);
    Podcast getPodcast(String url, boolean preferCachedCopy);
    void setPodcastPlayerVisible(boolean isVisible);
    boolean isPodcastPlayerVisible();
}
