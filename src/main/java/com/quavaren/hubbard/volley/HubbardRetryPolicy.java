/*
 * Gives HubbardRequests an initial 5-second timeout, up to two retries and a 1.5 backoff
 * multiplier through Volley's DefaultRetryPolicy.
 */
package com.quavaren.hubbard.volley;

import com.android.volley.DefaultRetryPolicy;

public class HubbardRetryPolicy extends DefaultRetryPolicy {
    private static final int DEFAULT_TIMEOUT_MS = 5000;
    private static final int DEFAULT_MAX_RETRIES = 2;
    private static final float DEFAULT_BACKOFF_MULT = 1.5F;

    public HubbardRetryPolicy() {
        super(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }
}
