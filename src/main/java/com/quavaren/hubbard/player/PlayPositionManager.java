/*
 * Contract for saving and reading a playback position keyed by a stream URL.
 */
package com.quavaren.hubbard.player;

public interface PlayPositionManager {
    int getPlayPosition(String url);
    void setPlayPosition(String url, int position);
}
