// Stand-in for ExoPlayer 2.9's Assertions (ExoPlayer 2.9/2.10 is not served): the checks the app calls.
package com.google.android.exoplayer2.util;

import android.text.TextUtils;

public final class Assertions {
    private Assertions() {}

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static String checkNotEmpty(String string) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException();
        }
        return string;
    }
}
