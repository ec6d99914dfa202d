// Stand-in for ExoPlayer 2.9's MediaSource (ExoPlayer 2.9/2.10 is not served).
package com.google.android.exoplayer2.source;

/**
 * Has no methods, unlike ExoPlayer's MediaSource.
 */
public interface MediaSource {
}
