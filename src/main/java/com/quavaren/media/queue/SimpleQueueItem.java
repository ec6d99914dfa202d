/*
 * An immutable holder of the four values. Equality is defined against any QueueItem
 * implementation, not only this class.
 */
package com.quavaren.media.queue;

/**
 * A queue item as given. Two items are equal when they play the same thing: the same URL and the
 * same local copy, whatever their titles and images.
 */
public class SimpleQueueItem implements QueueItem {
    private final String _url;
    private final String _localUri;
    private final String _title;
    private final String _image;

    public SimpleQueueItem(String url, String localUri, String title, String image) {
        _url = url;
        _localUri = localUri;
        _title = title;
        _image = image;
    }

    @Override
    public String getUrl() {
        return _url;
    }

    @Override
    public String getLocalUri() {
        return _localUri;
    }

    @Override
    public String getTitle() {
        return _title;
    }

    @Override
    public String getImage() {
        return _image;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using instanceof QueueItem lets this item equal other implementations with the same URL
        // and local URI. Whether they return equal in turn depends on their own equals.
        if (!(o instanceof QueueItem)) return false;

        QueueItem that = (QueueItem) o;
        return _url.equals(that.getUrl()) && (_localUri != null ? _localUri.equals(that.getLocalUri()) : that.getLocalUri() == null);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, with a null local URI counting as 0, so equal
        // items hash alike. The URL must not be null, here or in equals.
        return 31 * _url.hashCode() + (_localUri != null ? _localUri.hashCode() : 0);
    }
}
