// Stand-in for ExoPlayer 2.9's TrackSelectionArray (ExoPlayer 2.9/2.10 is not served); no member is used.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
