// Stand-in for ExoPlayer 2.9's ExoPlayerFactory (ExoPlayer 2.9/2.10 is not served).
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {}

    /** The player reports to the calling thread's looper, or the main one. */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        Looper looper = Looper.myLooper();
        return new SimpleExoPlayer(looper != null ? looper : Looper.getMainLooper());
    }
}
