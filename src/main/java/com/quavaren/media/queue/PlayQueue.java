/*
 * A process-wide queue reached through getInstance. Every method synchronizes on the one instance,
 * so setItems, current and next always see a list and position that match.
 */
package com.quavaren.media.queue;

import java.util.ArrayList;
import java.util.List;

/**
 * The one queue of the process: the items to play and which one is current.
 */
public class PlayQueue {
    private static final PlayQueue INSTANCE = new PlayQueue();

    private final List<QueueItem> _items = new ArrayList<>();
    /**
     * The position is never checked against the list size. current returns null when it is out of
     * range, for example -1 or past the end.
     */
    private int _position;

    public static PlayQueue getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the items with a copy of the list; the item at position becomes current.
     */
    public synchronized void setItems(int position, List<QueueItem> items) {
        _items.clear();
        _items.addAll(items);
        _position = position;
    }

    /**
     * Null when the queue is empty.
     */
    public synchronized QueueItem current() {
        return _position >= 0 && _position < _items.size() ? _items.get(_position) : null;
    }

    /**
     * Moves on to the next item and returns it, or null at the end of the queue.
     */
    public synchronized QueueItem next() {
        // The position stays put at the end: with 3 items at position 2, next returns null and the
        // position remains 2. From -1 with items present, it moves to 0.
        if (_position + 1 < _items.size()) {
            _position++;
            return _items.get(_position);
        }
        return null;
    }
}
