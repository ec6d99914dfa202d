/*
 * A read-only view of a queue entry; PlayQueue stores and hands out these.
 */
package com.quavaren.media.queue;

/**
 * Something to play in turn: its remote URL, the local copy when there is one, and how to show it.
 */
public interface QueueItem {
    String getUrl();

    String getLocalUri();

    String getTitle();

    String getImage();
}
