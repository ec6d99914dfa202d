// Stand-in for ExoPlayer 2.9's Predicate (ExoPlayer 2.9/2.10 is not served).
package com.google.android.exoplayer2.util;

public interface Predicate<T> {
    boolean evaluate(T input);
}
