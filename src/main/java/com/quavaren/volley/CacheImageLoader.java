/*
 * An ImageLoader subclass that adds nothing. Passing QuavaRenVolley.getSharedImageCache() as
 * imageCache lets every loader share one bitmap cache.
 */
package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Image loader whose bitmaps are kept in the given in-memory cache, shared across screens, on top
 * of the queue's disk cache.
 */
public class CacheImageLoader extends ImageLoader {
    public CacheImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }
}
