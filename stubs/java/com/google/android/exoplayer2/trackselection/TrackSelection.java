// Stand-in for ExoPlayer 2.9's TrackSelection (ExoPlayer 2.9/2.10 is not served): the stand-in
// player selects no tracks.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
