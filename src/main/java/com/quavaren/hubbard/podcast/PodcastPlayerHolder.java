/*
 * Holds the views of the player row for the active episode and colors them once in the
 * constructor. The download pie, More text, seek bar, play button and buffering spinner take the
 * tint color, while the download and skip buttons take the button color. Button taps and seek bar
 * events go to a PodcastPlayerListener, which PodcastFragment implements and passes on to its
 * presenter. This holder keeps no playback state; the adapter updates the public view fields.
 */
package com.quavaren.hubbard.podcast;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.widget.PieProgressDrawable;

class PodcastPlayerHolder extends RecyclerView.ViewHolder {

    final NetworkImageView image;
    final TextView title;
    final TextView date;
    final TextView description;
    final TextView moreButton;
    final ImageView downloadButton;
    final SeekBar seekBar;
    final TextView elapsedTime;
    final TextView remainingTime;
    final ImageView skipBackButton;
    final ImageView skipAheadButton;
    final ProgressBar progress;
    final ImageView playButton;
    /**
     * An ImageView whose drawable is the PieProgressDrawable made in the constructor, so download
     * progress is set on downloadProgress and drawn through this view.
     */
    final ImageView downloadProgressContainer;
    final PieProgressDrawable downloadProgress;

    PodcastPlayerHolder(View itemView, int tintColor, int buttonColor, int buttonRingColor,
            PodcastPlayerListener listener) {
        super(itemView);

        image = itemView.findViewById(R.id.image_podcast_player_item);
        title = itemView.findViewById(R.id.text_podcast_player_item_title);
        date = itemView.findViewById(R.id.text_podcast_player_item_date);
        description = itemView.findViewById(R.id.text_podcast_player_item_description);
        moreButton = itemView.findViewById(R.id.text_podcast_player_item_more);
        downloadButton = itemView.findViewById(R.id.button_podcast_player_item_download);
        seekBar = itemView.findViewById(R.id.seek_podcast_player_item);
        elapsedTime = itemView.findViewById(R.id.text_podcast_player_item_elapsed);
        remainingTime = itemView.findViewById(R.id.text_podcast_player_item_remaining);
        skipBackButton = itemView.findViewById(R.id.button_podcast_player_item_skip_back);
        skipAheadButton = itemView.findViewById(R.id.button_podcast_player_item_skip_ahead);
        progress = itemView.findViewById(R.id.progress_podcast_player_item);
        playButton = itemView.findViewById(R.id.button_podcast_player_item_play);
        downloadProgressContainer = itemView.findViewById(R.id.image_podcast_player_item_download_progress);

        // The pie takes its background from the ring color and its main color from the tint.
        downloadProgress = new PieProgressDrawable();
        downloadProgress.setBackgroundColor(buttonRingColor);
        downloadProgress.setColor(tintColor);
        downloadProgressContainer.setImageDrawable(downloadProgress);

        moreButton.setTextColor(tintColor);

        // SRC_IN keeps each drawable's shape and replaces its pixels with the tint. The one filter
        // object is shared by the seek bar, play button and spinner.
        PorterDuffColorFilter tintFilter =
                new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        // SeekBar.getThumb exists only from API 16, so older devices keep the default thumb color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            seekBar.getThumb().setColorFilter(tintFilter);
        }

        seekBar.getProgressDrawable().setColorFilter(tintFilter);
        playButton.setColorFilter(tintFilter);
        progress.getIndeterminateDrawable().setColorFilter(tintFilter);

        PorterDuffColorFilter smallButtonFilter =
                new PorterDuffColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        downloadButton.setColorFilter(smallButtonFilter);
        skipBackButton.setColorFilter(smallButtonFilter);
        skipAheadButton.setColorFilter(smallButtonFilter);

        // A null listener leaves every control inert, including the seek bar.
        if (listener != null) {
            downloadButton.setOnClickListener(view -> listener.onDownloadClick());
            // The listener receives raw seek bar events, including changes made by code;
            // PodcastFragment filters on fromUser.
            seekBar.setOnSeekBarChangeListener(listener);
            // The play button's selected state is passed as isPlaying, so whatever sets that state
            // decides what a tap reports.
            playButton.setOnClickListener(view -> listener.onPlayClick(view.isSelected()));
            skipBackButton.setOnClickListener(view -> listener.onSkipBackClick());
            skipAheadButton.setOnClickListener(view -> listener.onSkipAheadClick());
        }
    }

    /**
     * Extending OnSeekBarChangeListener lets one object handle both the button taps and the seek
     * drags.
     */
    interface PodcastPlayerListener extends SeekBar.OnSeekBarChangeListener {

        void onDownloadClick();

        void onPlayClick(boolean isPlaying);

        void onSkipBackClick();

        void onSkipAheadClick();

        void onMoreClick(String title, String description);
    }
}
