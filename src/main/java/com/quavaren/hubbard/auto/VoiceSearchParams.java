/*
 * Holds a voice search's query together with isAny, which is computed once in the constructor.
 * toString prints both values.
 */
package com.quavaren.hubbard.auto;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * What a voice search asked for. An empty query ("play something") asks for anything.
 */
public class VoiceSearchParams {
    public final String query;
    public final boolean isAny;

    public VoiceSearchParams(String query, Bundle extras) {
        this.query = query;
        // True for both a null and an empty query.
        this.isAny = TextUtils.isEmpty(query);
    }

    @Override
    public String toString() {
        return "query=" + query + " isAny=" + isAny;
    }
}
