/*
 * Holds the views of one episode row in a RecyclerView. The constructor looks up the image, date,
 * title and description views once, so the adapter can fill them on each bind, and it decides once
 * whether the remove button shows. Clicks on the row or on the remove button go to the listener as
 * the holder's current layout position, and the listener turns that position back into an episode.
 */
package com.quavaren.hubbard.podcast;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.hubbard.R;

class EpisodeHolder extends RecyclerView.ViewHolder {

    final NetworkImageView image;
    final TextView date;
    final TextView title;
    final TextView description;

    EpisodeHolder(View itemView, int tintColor, boolean shouldShowRemoveButton, EpisodeClickListener listener) {
        super(itemView);

        image = itemView.findViewById(R.id.image_podcast_item);
        date = itemView.findViewById(R.id.text_podcast_item_date);
        title = itemView.findViewById(R.id.text_podcast_item_title);
        description = itemView.findViewById(R.id.text_podcast_item_description);

        // The remove button is not kept as a field, so its visibility and tint stay fixed for as
        // long as this holder is reused.
        ImageView removeButton = itemView.findViewById(R.id.button_podcast_item_remove);
        if (shouldShowRemoveButton) {
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        } else {
            removeButton.setVisibility(View.GONE);
        }

        // With a null listener, neither the row nor the remove button reacts to clicks.
        if (listener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens rather than when the holder is
                    // built, so a recycled holder reports the row it shows now.
                    listener.onEpisodeClicked(getLayoutPosition());
                }
            });
            if (shouldShowRemoveButton) {
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onRemoveClicked(getLayoutPosition());
                    }
                });
            }
        }
    }

    interface EpisodeClickListener {
        void onEpisodeClicked(int position);
        void onRemoveClicked(int position);
    }
}
