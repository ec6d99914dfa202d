/*
 * Volley error that carries a message and keeps the original error as its cause.
 */
package com.quavaren.hubbard.volley;

import com.android.volley.VolleyError;

public class HubbardVolleyError extends VolleyError {
    public HubbardVolleyError(String message, VolleyError volleyError) {
        super(message, volleyError);
    }
}
