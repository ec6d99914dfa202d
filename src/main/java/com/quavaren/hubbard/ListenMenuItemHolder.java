/*
 * Holds the image, play button and title views of one listen-menu row, tints the play icon, and
 * reports row clicks by position to an optional listener.
 */
package com.quavaren.hubbard;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

class ListenMenuItemHolder extends RecyclerView.ViewHolder {
    final NetworkImageView image;
    final ImageView playButton;
    final TextView title;

    ListenMenuItemHolder(View view, final @Nullable ListenMenuItemClickListener listener) {
        super(view);
        image = view.findViewById(R.id.listenMenuItemImage);
        playButton = view.findViewById(R.id.listenMenuItemPlayButton);
        // Tints the play icon with the inverse primary text color so it stands out over the row
        // image.
        playButton.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.textColorPrimaryInverse),
                PorterDuff.Mode.SRC_IN);
        title = view.findViewById(R.id.listenMenuItemTitle);

        // With no listener, rows do not react to clicks.
        if (listener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the position as currently laid out, which can differ from the
                    // adapter position while updates are still pending.
                    listener.onListenMenuItemClick(getLayoutPosition());
                }
            });
        }
    }

    interface ListenMenuItemClickListener {
        void onListenMenuItemClick(int position);
    }
}
