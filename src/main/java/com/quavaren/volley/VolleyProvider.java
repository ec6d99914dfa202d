/*
 * Gives callers one shared request queue and one image loader, instead of each building its own.
 */
package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Implemented by the Application, so services and screens share one request queue and one image
 * loader.
 */
public interface VolleyProvider {
    RequestQueue getRequestQueue();

    ImageLoader getImageLoader();
}
