/*
 * Binds a list of Notification items into RecyclerView rows, with at most one row expanded at a
 * time, tracked both by its position and by its notification id so it can be found again after
 * setData. A single SimpleExoPlayer is shared by all rows and is attached to the PlayerView inside
 * the expanded row's video container; fullscreen moves that PlayerView into a dialog and back. Row
 * clicks arrive from NotificationHolder and are forwarded, as Notification objects, to the
 * adapter's own NotificationClickListener. A local broadcast receiver finishes a deferred
 * fullscreen close after rotation, so releasePlayer must be called to unregister it and release
 * the player.
 */
package com.quavaren.hubbard.notifications;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.quavaren.hubbard.HubbardDataProvider;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.data.Notification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class NotificationsAdapter extends RecyclerView.Adapter<NotificationHolder> implements
        NotificationHolder.NotificationClickListener, Player.EventListener {

    private static final String TAG = NotificationsAdapter.class.getSimpleName();
    /**
     * Alpha values on a 0 to 255 scale: viewed notifications draw their icon at about half
     * opacity, unviewed ones fully opaque.
     */
    private static final int IMAGE_VIEWED_ALPHA = 127;
    private static final int IMAGE_NOT_VIEWED_ALPHA = 255;

    private final Activity _activity;
    private final HubbardDataProvider _dataProvider;
    private final LayoutInflater _layoutInflater;
    private final ImageLoader _imageLoader;
    private final int _linkColor;
    private final int _highlightColor;
    private final NotificationClickListener _notificationClickListener;
    private final int _imageColor;

    private List<Notification> _items;
    /**
     * -1 means no row is expanded; the paired id of 0 means the same, and setData treats only ids
     * above 0 as something to look for.
     */
    private int _expandedIndex = -1;
    private int _expandedId;

    /**
     * One player for the whole adapter; _exoPlayerView is whichever row's PlayerView it is
     * currently attached to, or null when none.
     */
    private SimpleExoPlayer _exoPlayer;
    private PlayerView _exoPlayerView;

    private final Dialog _fullScreenDialog;
    /**
     * Row container the PlayerView was taken out of when going fullscreen, so closing can put it
     * back in the same place.
     */
    private ViewGroup _exoPlayerContainer;
    /**
     * Set when a close was asked for while not in portrait, so the rotation receiver can finish it
     * later.
     */
    private boolean _dismissWhenRotated;
    private boolean _isExoPlayerFullscreen;
    // Updated while fullscreen
    private boolean _updatedWhileFullscreen;
    /**
     * The orientation extra is only logged; a pending close is retried unforced, so if the device
     * is still not in portrait the flag is set again and the close waits for the next broadcast.
     */
    private final BroadcastReceiver _rotationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceived rotation change: " +
                    intent.getIntExtra("com.quavaren.hubbard.EXTRA_ROTATION_ORIENTATION", -1));

            if (_dismissWhenRotated) {
                _dismissWhenRotated = false;
                closeFullscreenDialog(false);
            }
        }
    };

    NotificationsAdapter(Activity act, HubbardDataProvider provider, int linkColor,
                         int highlightColor, NotificationClickListener listener) {
        _activity = act;
        _dataProvider = provider;
        _layoutInflater = LayoutInflater.from(act);
        _imageLoader = _dataProvider.getImageLoader();
        _linkColor = linkColor;
        _highlightColor = highlightColor;
        _notificationClickListener = listener;

        // While the player is fullscreen, back goes through closeFullscreenDialog, which may only
        // defer the close; otherwise the dialog's default back handling runs.
        _fullScreenDialog = new Dialog(_activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                if (_isExoPlayerFullscreen) {
                    closeFullscreenDialog(false);
                } else {
                    super.onBackPressed();
                }
            }
        };

        TypedValue typedValue = new TypedValue();
        // resolveAttribute with resolveRefs true follows references to reach the final value; when
        // the theme lacks textColorPrimary the icon tint falls back to a resource colour.
        if (act.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)) {
            // There was an attribute
            _imageColor = typedValue.data;
        } else {
            // There was no attribute
            _imageColor = ContextCompat.getColor(act, R.color.podcastButtonTint);
        }

        // Register for rotation changes
        LocalBroadcastManager.getInstance(_activity).
                registerReceiver(_rotationReceiver,
                        new IntentFilter("com.quavaren.hubbard.ACTION_ROTATION_DETECTED"));
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is still
        // passed so layout params are resolved.
        View v = _layoutInflater.inflate(R.layout.item_notification, parent, false);
        return new NotificationHolder(v, _imageColor, _linkColor, _highlightColor, this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(NotificationHolder holder, final int position) {
        // Binding sets the shared fields first, then the expanded or collapsed parts; every view's
        // visibility is set on each call because recycled holders keep what the last item set.
        Notification item = _items.get(position);

        holder.image.setImageResource(item.getIconDrawable(_activity));
        if (item.isImageIncluded()) {
            holder.picture.setVisibility(View.VISIBLE);
            holder.picture.setImageUrl(item.getImageUrl(), _imageLoader);
            if (!item.isVideoIncluded()) {
                // For video items the expanded image URL is left untouched, since the expanded row
                // shows the video container instead.
                holder.expandedImage.setImageUrl(item.getImageUrl(), _imageLoader);
            }
        } else {
            holder.picture.setVisibility(View.GONE);
        }

        holder.time.setText(getAgeString(item.getDate()));

        holder.description.setText(item.getText());

        if (item.showExpire()) {
            holder.expiration.setVisibility(View.VISIBLE);
            holder.expiration.setText(_activity.
                    getString(R.string.notifications_reward_expires_format, item.getExpire()));
        } else {
            holder.expiration.setVisibility(View.GONE);
        }

        // Seen and viewed are separate states: not seen shows the marker on the time label, while
        // viewed controls bold text and icon opacity.
        holder.setNotSeenIndicatorVisible(!item.isSeen());
        if (item.isViewed()) {
            holder.description.setTypeface(null, Typeface.NORMAL);


            // setImageAlpha exists from API 16; older devices use the deprecated
            // ImageView.setAlpha(int), which is what the SuppressWarnings covers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.image.setImageAlpha(IMAGE_VIEWED_ALPHA);
            } else {
                holder.image.setAlpha(IMAGE_VIEWED_ALPHA);
            }
        } else {
            holder.description.setTypeface(null, Typeface.BOLD);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.image.setImageAlpha(IMAGE_NOT_VIEWED_ALPHA);
            } else {
                holder.image.setAlpha(IMAGE_NOT_VIEWED_ALPHA);
            }
        }

        // In the expanded row the small picture is hidden in favour of the full image or the
        // video, and the more and listen buttons appear only when the item has a reward or URL, or
        // audio.
        if (position == _expandedIndex) {
            // Show full image
            holder.picture.setVisibility(View.GONE);

            // Set up more button
            holder.moreButton.setVisibility(item.isReward() || !TextUtils.isEmpty(item.getUrl()) ?
                    View.VISIBLE : View.GONE);

            // Set up listen button
            holder.listenButton.setVisibility(item.isAudioIncluded() ? View.VISIBLE : View.GONE);

            if (item.isVideoIncluded()) {
                // INVISIBLE rather than GONE keeps the image's layout space while the video
                // container is shown.
                holder.expandedImage.setVisibility(View.INVISIBLE);
                holder.videoContainer.setVisibility(View.VISIBLE);

                // Three cases: no attached view, so create the player if needed, attach it here
                // and prepare the video; a different row's view, so switchTargetView moves output
                // to this row and the source is prepared again; or the same view, where nothing
                // changes and playback continues through rebinds such as notifyItemChanged.
                if (_exoPlayerView == null) {
                    Log.d(TAG, "onBindViewHolder with video and no set player view");
                    initExoPlayer();
                    _exoPlayerView = (PlayerView) holder.videoContainer.getChildAt(0);
                    _exoPlayerView.setPlayer(_exoPlayer);
                    initVideoSource(item.getVideoUrl());
                } else if (holder.videoContainer.getChildAt(0) != _exoPlayerView) {
                    Log.d(TAG, "onBindViewHolder with video and different player view");
                    PlayerView oldView = _exoPlayerView;
                    _exoPlayerView = (PlayerView) holder.videoContainer.getChildAt(0);
                    PlayerView.switchTargetView(_exoPlayer, oldView, _exoPlayerView);
                    initVideoSource(item.getVideoUrl());
                } else {
                    Log.d(TAG, "onBindViewHolder with video and same player view");
                }
            } else {
                holder.expandedImage.setVisibility(
                        item.isImageIncluded() ? View.VISIBLE : View.GONE);

                // A non-video expanded row that still holds the shared PlayerView pauses the
                // player but keeps it attached.
                if (_exoPlayerView == null || holder.videoContainer.getChildAt(0) != _exoPlayerView) {
                    Log.d(TAG, "onBindViewHolder with no video and different player view");
                } else {
                    Log.d(TAG, "onBindViewHolder with no video and same player view");
                    _exoPlayer.setPlayWhenReady(false);
                }

                holder.videoContainer.setVisibility(View.GONE);
            }

        } else {
            // Collapsed rows hide all expanded-only views, including the video container, whatever
            // the item contains.
            holder.moreButton.setVisibility(View.GONE);
            holder.expandedImage.setVisibility(View.GONE);
            holder.listenButton.setVisibility(View.GONE);
            holder.videoContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // _items stays null until the first setData with a non-null list, so the count is 0 until
        // then.
        return _items == null ? 0 : _items.size();
    }

    @Override
    public void onViewRecycled(NotificationHolder holder) {
        // When the row holding the player scrolls away and is recycled, playback pauses and the
        // view is detached; clearing _exoPlayerView makes the next video bind take the first
        // branch and prepare its source again on the existing player.
        if (_exoPlayerView != null && holder.videoContainer.getChildAt(0) == _exoPlayerView) {
            Log.d(TAG, "onViewRecycled with player view");
            _exoPlayer.setPlayWhenReady(false);
            _exoPlayerView.setPlayer(null);
            _exoPlayerView = null;
        }
    }

    @Override
    public void onNotificationClick(int position, boolean moreAction) {
        // Any row tap pauses the video first, including taps on the more button.
        if (_exoPlayerView != null) {
            _exoPlayerView.getPlayer().setPlayWhenReady(false);
        }

        if (!moreAction) {
            // Toggle expanded view and notify that the data has changed
            if (position == _expandedIndex) {
                // Collapse
                _expandedIndex = -1;
                _expandedId = 0;
                notifyItemChanged(position);
            } else {
                // Expand
                Notification n = _items.get(position);
                _expandedId = n.getId();
                _notificationClickListener.onNotificationClick(n);
                int oldExpanded = _expandedIndex;
                _expandedIndex = position;
                // Only need to notify when changing
                if (oldExpanded >= 0) notifyItemChanged(oldExpanded);
                notifyItemChanged(position);
            }
        } else {
            // The more action is forwarded whether or not that row is expanded.
            _notificationClickListener.onNotificationMoreClick(_items.get(position));
        }
    }

    @Override
    public void onNotificationAudioClick(int position) {
        _notificationClickListener.onNotificationAudioClick(_items.get(position));
    }

    @Override
    public void onToggleFullscreenClick() {
        // Handle the player view click
        if (_isExoPlayerFullscreen) {
            // The same icon toggles both ways, since openFullscreenDialog swaps its image to the
            // exit icon.
            closeFullscreenDialog(false);
        } else {
            openFullscreenDialog();
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Ready with playWhenReady means playback has really started; at the end the player
        // rewinds to 0 and stays paused, and fullscreen is left, which may wait for rotation.
        if (playWhenReady && playbackState == Player.STATE_READY) {
            _notificationClickListener.onVideoPlaying();
        } else if (playbackState == Player.STATE_ENDED) {
            _exoPlayer.seekTo(0);
            _exoPlayer.setPlayWhenReady(false);
            if (_isExoPlayerFullscreen) closeFullscreenDialog(false);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onSeekProcessed() {

    }

    void setData(List<Notification> items) {
        // Only change the expanded index, not the ID, unless the item can't be found
        _expandedIndex = -1;

        if (_items == null) {
            if (items != null) {
                // The adapter keeps its own list: the first call copies into a new ArrayList and
                // later calls clear and refill it, so the caller's list can change afterwards
                // without affecting the rows.
                _items = new ArrayList<>(items);
            }
        } else {
            _items.clear();
            if (items != null) {
                _items.addAll(items);
            }
        }

        if (items != null && _expandedId > 0) {
            for (int i = 0, l = items.size(); i < l; i++) {
                if (items.get(i).getId() == _expandedId) {
                    _expandedIndex = i;
                    break;
                }
            }
        }

        if (_expandedIndex < 0) {
            _expandedId = 0;
        }

        // While fullscreen, the refresh is held back until closeFullscreenDialog, which calls
        // notifyDataSetChanged once the player view is back in its row.
        if (_isExoPlayerFullscreen) {
            _updatedWhileFullscreen = true;
        } else {
            notifyDataSetChanged();
        }
    }

    void notifyItemChanged(Notification item) {
        if (_items != null) {
            // The row is found with List.indexOf, so it depends on Notification.equals; items not
            // in the list are ignored.
            int index = _items.indexOf(item);
            if (index >= 0) {
                notifyItemChanged(index);
            }
        }
    }

    void onPause() {
        // Only pauses; the player and its attached view stay, so playback can resume later.
        if (_exoPlayer != null) {
            _exoPlayer.setPlayWhenReady(false);
        }
    }

    void releasePlayer() {
        // The receiver is unregistered first, and fullscreen is closed with force so the view
        // returns to its row whatever the orientation.
        LocalBroadcastManager.getInstance(_activity).unregisterReceiver(_rotationReceiver);

        if (_isExoPlayerFullscreen) closeFullscreenDialog(true);
        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }
        _exoPlayerView = null;
    }

    private String getAgeString(Date date) {
        // Integer division truncates: 150000 ms gives 2 minutes, 7200000 ms gives 2 hours and
        // 90000000 ms gives 1 day; a date in the future gives a negative value and so "just now".
        long timeElapsed = System.currentTimeMillis() - date.getTime();

        if (timeElapsed < 60000) {
            // less than a minute
            return _activity.getResources().getString(R.string.notifications_just_now);
        }

        if (timeElapsed < 3600000) {
            // less than an hour -> minutes
            int minutes = (int) (timeElapsed / 60000);
            return _activity.getResources().getQuantityString(R.plurals.notifications_minutes_ago,
                    minutes, minutes);
        }

        if (timeElapsed < 86400000) {
            // less than a day
            int hours = (int) (timeElapsed / 3600000);
            return _activity.getResources().getQuantityString(R.plurals.notifications_hours_ago,
                    hours, hours);
        }

        // Days
        int days = (int) (timeElapsed / 86400000);
        return _activity.getResources().getQuantityString(R.plurals.notifications_days_ago,
                days, days);
    }

    private void initExoPlayer() {
        // Create a default track selector.
        if (_exoPlayer == null) {
            TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            TrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);

            // Create the player.
            _exoPlayer = ExoPlayerFactory.newSimpleInstance(_activity, trackSelector);

            _exoPlayer.addListener(this);
        }
    }

    private void initVideoSource(String url) {
        // A new data source is built on each call with a user agent from the app name; prepare
        // replaces whatever the player was playing and starts the new source from its beginning.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(_activity,
                Util.getUserAgent(_activity, _activity.getString(R.string.app_name)));
        MediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).
                createMediaSource(Uri.parse(url));
        _exoPlayer.prepare(videoSource);
    }

    private void openFullscreenDialog() {
        // Without an attached PlayerView nothing happens; otherwise the view leaves its row
        // container, fills the dialog, and rotation plus keep-screen-on are enabled while
        // fullscreen.
        if (_exoPlayerView != null) {
            _exoPlayerContainer = (ViewGroup) _exoPlayerView.getParent();
            _exoPlayerContainer.removeView(_exoPlayerView);
            _fullScreenDialog.addContentView(_exoPlayerView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            ((ImageView) _exoPlayerView.findViewById(R.id.exo_fullscreen_icon)).setImageResource(
                    R.drawable.ic_exit_fullscreen);
            _isExoPlayerFullscreen = true;
            _fullScreenDialog.show();
            _dataProvider.setRotationAllowed(true);
            _activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void closeFullscreenDialog(boolean force) {
        // The view is moved back only in portrait or when forced; in other orientations the close
        // is flagged for the rotation receiver, and the rotation and screen-on settings at the end
        // are reset in either branch.
        if (force || _activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((ViewGroup) _exoPlayerView.getParent()).removeView(_exoPlayerView);
            _exoPlayerContainer.addView(_exoPlayerView);
            _exoPlayerContainer = null;
            _isExoPlayerFullscreen = false;
            _fullScreenDialog.dismiss();
            ((ImageView) _exoPlayerView.findViewById(R.id.exo_fullscreen_icon)).
                    setImageResource(R.drawable.ic_enter_fullscreen);

            // Applies a data refresh that setData held back while the player was fullscreen.
            if (_updatedWhileFullscreen) {
                _updatedWhileFullscreen = false;
                notifyDataSetChanged();
            }
        } else {
            // Wait for activity to reorient before dismissing.
            _dismissWhenRotated = true;
        }
        _dataProvider.setRotationAllowed(false);
        _activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Callbacks to the screen using this adapter, given whole Notification objects rather than row
     * positions; onVideoPlaying fires each time the player reaches ready with playWhenReady set.
     */
    interface NotificationClickListener {
        void onNotificationClick(Notification notification);

        void onNotificationAudioClick(Notification notification);

        void onNotificationMoreClick(Notification notification);

        void onVideoPlaying();
    }
}
