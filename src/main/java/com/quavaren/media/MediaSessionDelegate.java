/*
 * Default hooks that turn down every play request: both methods return false, so a subclass
 * overrides only the request it wants to handle.
 */
package com.quavaren.media;

import android.os.Bundle;

/**
 * Asked first when the media session is told to play a media id or a search, for instance by
 * Android Auto. Returning true means the request was handled.
 */
public abstract class MediaSessionDelegate {
    public boolean onPlayFromMediaId(String mediaId, Bundle extras) {
        return false;
    }

    public boolean onPlayFromSearch(String query, Bundle extras) {
        return false;
    }
}
