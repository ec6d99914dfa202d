/*
 * Wraps one inflated notification row and binds its views for the adapter: the constructor looks
 * up every child view once, tints the icon and link-coloured controls, and keeps a recoloured copy
 * of the time label's start drawable as the "not seen" marker. Clicks on the row, the more button,
 * the listen button and the video fullscreen icon become calls on a NotificationClickListener with
 * the holder's current layout position. The adapter creates holders with itself as that listener
 * and later calls setNotSeenIndicatorVisible while binding.
 */
package com.quavaren.hubbard.notifications;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.hubbard.HubbardUtils;
import com.quavaren.hubbard.R;

class NotificationHolder extends RecyclerView.ViewHolder {

    final ImageView image;
    final TextView time;
    final TextView description;
    final TextView expiration;
    final TextView moreButton;
    final NetworkImageView picture;
    final NetworkImageView expandedImage;
    final Button listenButton;

    final ViewGroup videoContainer;
    private final Drawable notSeenIndicator;

    NotificationHolder(View itemView, int imageColor, int linkColor, int highlightColor, final NotificationClickListener listener) {
        super(itemView);

        image = itemView.findViewById(R.id.image_notification_item);
        // SRC_IN keeps the icon's shape but replaces its colour with imageColor.
        image.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
        picture = itemView.findViewById(R.id.image_notification_item_picture);
        time = itemView.findViewById(R.id.text_notification_item_time);
        description = itemView.findViewById(R.id.text_notification_item_description);
        expiration = itemView.findViewById(R.id.text_notification_item_expiration);
        moreButton = itemView.findViewById(R.id.button_notification_item_more);
        expandedImage = itemView.findViewById(R.id.image_notification_item_expanded);
        listenButton = itemView.findViewById(R.id.button_notification_item_listen);
        videoContainer = itemView.findViewById(R.id.container_notification_item_video);

        // Index 0 of the relative compound drawables is the start drawable from the layout; it is
        // read once here because setNotSeenIndicatorVisible(false) later sets that slot to null,
        // after which it could not be read again.
        Drawable notSeenDrawable = TextViewCompat.getCompoundDrawablesRelative(time)[0];
        notSeenIndicator = HubbardUtils.drawableWithColor(notSeenDrawable, highlightColor);

        moreButton.setTextColor(linkColor);
        HubbardUtils.setButtonColor(listenButton, linkColor, true);

        // With a null listener no click handlers are attached at all, so the row and its buttons
        // do nothing when tapped.
        if (listener != null) {
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition is read at click time, not at bind time, so a recycled
                    // holder reports the row it currently shows; the true flag marks the more
                    // action.
                    listener.onNotificationClick(getLayoutPosition(), true);
                }
            });

            listenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNotificationAudioClick(getLayoutPosition());
                }
            });

            // The fullscreen icon is looked up inside the video container, so the layout must give
            // a view with this id under that container.
            videoContainer.findViewById(R.id.exo_fullscreen_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onToggleFullscreenClick();
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere else on the row is reported with moreAction false, which the
                    // adapter treats as expand or collapse.
                    listener.onNotificationClick(getLayoutPosition(), false);
                }
            });
        }
    }

    /**
     * Shows or clears the start drawable of the time label; the other three drawable slots are
     * always cleared.
     */
    void setNotSeenIndicatorVisible(boolean visible) {
        TextViewCompat.setCompoundDrawablesRelative(time, visible ? notSeenIndicator : null,
                null, null, null);
    }

    interface NotificationClickListener {
        void onNotificationClick(int position, boolean moreAction);

        void onNotificationAudioClick(int position);

        void onToggleFullscreenClick();
    }
}
