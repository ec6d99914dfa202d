/*
 * Playback control contract: start a queued podcast episode or a single alert stream, stop, seek,
 * and read the current playback state and volume.
 */
package com.quavaren.hubbard.player;

import com.quavaren.media.queue.QueueItem;

import java.util.List;

public interface PlayerManager {
    void playPodcastEpisode(int position, List<QueueItem> items);
    void playAlert(String url, String title);
    void stop();
    void seek(int position);
    String getCurrentUrl();
    boolean isPlaying();
    boolean isBuffering();
    int getDuration();
    int getPosition();
    boolean wasCompleted();
    int getVolume();
}
