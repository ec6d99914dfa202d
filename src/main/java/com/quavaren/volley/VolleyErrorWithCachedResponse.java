/*
 * Carries a failed request's error together with a result already parsed from the cache, so an
 * error listener can still show that data. The failure goes to the superclass as the cause.
 */
package com.quavaren.volley;

import com.android.volley.VolleyError;

/**
 * A failed request that still has data: the response parsed from the cache. getCause() is the
 * original error.
 */
public class VolleyErrorWithCachedResponse extends VolleyError {
    /**
     * Typed as Object, so the receiver casts it to whatever its request produces. The constructor
     * does not check it, so it may be null.
     */
    public final Object response;

    public VolleyErrorWithCachedResponse(VolleyError cause, Object response) {
        super(cause);
        this.response = response;
    }
}
