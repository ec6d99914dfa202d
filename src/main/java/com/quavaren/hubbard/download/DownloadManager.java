package com.quavaren.hubbard.download;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavaren.hubbard.data.Podcast;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface DownloadManager {

    @IntDef({STATUS_NONE, STATUS_IN_PROGRESS, STATUS_COMPLETE})
    @Retention(RetentionPolicy.SOURCE)
    @interface DownloadStatus {}

    /**
     * These are this interface's own values, not the platform download status codes. The
     * implementation maps the platform codes onto them.
     */
    int STATUS_NONE = 0;
    int STATUS_IN_PROGRESS = 1;
    int STATUS_COMPLETE = 2;

    /**
     * Get the current status for the URI.
     *
     * @param uri The URI.
     * @return The status.
     */
    @DownloadStatus
    int getStatus(@NonNull String uri);

    /**
     * Return the URI of the local file, if it exists.
     *
     * @param originalUri The original URI to look up.
     * @return The downloaded file URI, or null if not downloaded.
     */
    @Nullable
    String getLocalUri(@NonNull String originalUri);

    /**
     * Remove an existing download.
     *
     * @param uri The original URI to remove.
     */
    void remove(@NonNull String uri);

    /**
     * Perform a download.
     *
     * @param episode The episode to download.
     * @param feedUrl The root feed URL.
     * @param listener The listener to track progress. May be null.
     */
    void download(@NonNull Podcast.Episode episode, @NonNull String feedUrl, @Nullable DownloadListener listener);

    /**
     * Cancel the specified listener subscription. The download itself is not cancelled.
     *
     * @param uri The original URI.
     * @param listener The listener.
     */
    void cancelListener(@NonNull String uri, @Nullable DownloadListener listener);

    /**
     * Get a list of all downloaded episodes.
     *
     * @return A list of episodes.
     */
    @NonNull
    List<Podcast.Episode> getEpisodes();

    /**
     * Checks if the user has seen the message that the first download was successful.
     *
     * @return True if the message was shown before.
     */
    boolean hasShownFirstDownloadMessage();

    /**
     * Acknowledges that the first download message was shown.
     */
    void setFirstDownloadMessageShown();

    /**
     * Calls arrive through the implementation's Handler, on the thread that built it. After
     * onComplete or onFailure, a listener gets no more calls for that URI. Adding the same
     * listener twice makes it get every call twice.
     */
    interface DownloadListener {
        /**
         * Both byte counts are the platform download manager's own column values, read on each
         * poll.
         */
        void onProgressUpdate(@NonNull String uri, int bytesSoFar, int totalSize);
        void onComplete(@NonNull String uri);
        void onFailure(@NonNull String uri);
    }
}
