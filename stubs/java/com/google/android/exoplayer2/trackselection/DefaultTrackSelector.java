// Stand-in for ExoPlayer 2.9's DefaultTrackSelector (ExoPlayer 2.9/2.10 is not served).
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends TrackSelector {
    /**
     * Ignores the factory, unlike ExoPlayer, which builds adaptive track selections with it.
     */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
