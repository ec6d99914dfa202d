/*
 * Shows a compact podcast player bar with artwork, title, date, remaining time, a seek bar and a
 * play button, and keeps it hidden until the presenter calls showPlayer. Clicks, seek-bar drags
 * and swipe dismissal are forwarded to the presenter. The presenter drives the widgets back
 * through the PodcastPlayerView methods. Between onStart and onStop the fragment holds a player
 * service connection that is given the presenter, and it listens for local broadcasts saying the
 * podcast player was shown or hidden. The download manager lives from createPresenter until
 * onDestroy.
 */
package com.quavaren.hubbard.podcastplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.TransitionManager;

import com.android.volley.toolbox.NetworkImageView;
import com.hannesdorfmann.mosby3.mvp.MvpFragment;
import com.quavaren.hubbard.HubbardDataProvider;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.data.AppConfig;
import com.quavaren.hubbard.data.Podcast;
import com.quavaren.hubbard.download.DownloadManagerImpl;
import com.quavaren.hubbard.player.PlayerHandlerImpl;
import com.quavaren.hubbard.player.PlayerServiceConnection;
import com.quavaren.hubbard.podcast.PodcastCacheProvider;
import com.quavaren.hubbard.util.Formats;
import com.quavaren.hubbard.widget.SwipeDismissTouchListener;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PodcastPlayerFragment extends MvpFragment<PodcastPlayerView, PodcastPlayerPresenter>
		implements PodcastPlayerView, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Parses episode publication dates with a US locale, so English day and month names parse
	 * whatever the device language is.
	 */
	private static final SimpleDateFormat INPUT_DATE_FORMAT =
			new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);

	/**
	 * Formats parsed dates for display in the device locale.
	 */
	private static final SimpleDateFormat OUTPUT_DATE_FORMAT =
			new SimpleDateFormat("EEE. MMM d, yyyy", Locale.getDefault());

	private HubbardDataProvider _dataProvider;
	private NetworkImageView _image;
	private TextView _title;
	private TextView _date;
	private TextView _remainingTime;
	private SeekBar _seekBar;
	private ImageView _playButton;

	private PlayerServiceConnection _playerServiceConnection;
	private DownloadManagerImpl _downloadManager;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement HubbardDataProvider, or this cast throws
		// ClassCastException.
		_dataProvider = (HubbardDataProvider) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppConfig appConfig = _dataProvider.getAppConfig();
		// A missing config counts as a light app theme, so the player then gets DarkAppTheme.
		boolean isDarkTheme = appConfig != null && appConfig.isDarkTheme();
		// The player uses the opposite theme of the app
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getContext(),
				isDarkTheme ? R.style.AppTheme : R.style.DarkAppTheme);
		// Cloning the inflater applies the wrapped theme only to the views inflated here, not to
		// the rest of the activity.
		LayoutInflater themedInflater = inflater.cloneInContext(contextThemeWrapper);

		View root = themedInflater.inflate(R.layout.fragment_podcast_player, container, false);

		_image = root.findViewById(R.id.image_podcast_player);
		_title = root.findViewById(R.id.text_podcast_player_title);
		_date = root.findViewById(R.id.text_podcast_player_date);
		_remainingTime = root.findViewById(R.id.text_podcast_player_remaining);
		_seekBar = root.findViewById(R.id.seek_podcast_player);
		_seekBar.setOnSeekBarChangeListener(this);
		_playButton = root.findViewById(R.id.button_podcast_player);
		_playButton.setOnClickListener(this);

		// SRC_IN paints each drawable's shape in the link colour, falling back to black when there
		// is no config.
		int linkColor = appConfig != null ? appConfig.getLinkColor() : Color.BLACK;
		ColorFilter colorFilter = new PorterDuffColorFilter(linkColor, PorterDuff.Mode.SRC_IN);
		// SeekBar.getThumb only exists from API 16, so older devices keep an untinted thumb.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			_seekBar.getThumb().setColorFilter(colorFilter);
		}
		_seekBar.getProgressDrawable().setColorFilter(colorFilter);
		_playButton.setColorFilter(colorFilter);

		// Clicks on the bar outside the play button reach onClick's else branch and open the
		// podcast via onViewClick.
		root.setOnClickListener(this);

		// Swiping is always allowed, and a completed swipe lets the presenter hide the bar and
		// possibly stop playback.
		root.setOnTouchListener(new SwipeDismissTouchListener(root, null,
				new SwipeDismissTouchListener.DismissCallbacks() {
			@Override
			public boolean canDismiss(Object token) {
				return true;
			}

			@Override
			public void onDismiss(View view, Object token) {
				presenter.onSwipeDismiss();
			}
		}));

		// The bar starts hidden, and only the presenter's showPlayer makes it visible.
		root.setVisibility(View.GONE);

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new connection is made on each start and released in onStop, so the two calls must
		// stay paired.
		_playerServiceConnection = new PlayerServiceConnection(getContext(), presenter);

		IntentFilter filter = new IntentFilter();
		filter.addAction(PodcastCacheProvider.ACTION_PODCAST_PLAYER_SHOWN);
		filter.addAction(PodcastCacheProvider.ACTION_PODCAST_PLAYER_HIDDEN);
		// The receiver is registered only while the fragment is started, which matches the
		// unregister in onStop.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(_playerShownReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		_playerServiceConnection.release();
		_playerServiceConnection = null;

		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_playerShownReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The download manager was created lazily in createPresenter and is released only here.
		if (_downloadManager != null) {
			_downloadManager.release();
			_downloadManager = null;
		}
	}

	@Override
	public PodcastPlayerPresenter createPresenter() {
		// Reuses an existing download manager if the presenter is created again.
		if (_downloadManager == null) {
			_downloadManager = new DownloadManagerImpl(getContext());
		}

		// Needs an application that implements PodcastCacheProvider and a non-null AppConfig at
		// this point.
		return new PodcastPlayerPresenterImpl(_dataProvider,
				new PlayerHandlerImpl(new Handler()),
				_downloadManager,
				(PodcastCacheProvider) getActivity().getApplication(),
				_dataProvider.getAppConfig().getPodcasts());
	}

	@Override
	public void setEpisode(Podcast.Episode episode, String defaultImage) {
		// Uses the episode's own image when it has one, otherwise the podcast's default image.
		_image.setImageUrl(episode.getImage() != null ? episode.getImage() : defaultImage, _dataProvider.getImageLoader());
		_image.setContentDescription(episode.getTitle());
		_title.setText(episode.getTitle());
		// parseDate returns the raw string when it can't be parsed, so unusual feeds still show a
		// date.
		_date.setText(parseDate(episode.getPubDate()));
	}

	@Override
	public void showPlaying() {
		_playButton.setSelected(true);
	}

	@Override
	public void showPaused() {
		_playButton.setSelected(false);
	}

	@Override
	public void showPlayProgress(int currentPosition, int duration) {
		// A duration below 1 gives a placeholder maximum of 100, so the seek bar always has a
		// positive range.
		_seekBar.setMax(duration < 1 ? 100 : duration);
		_seekBar.setProgress(currentPosition);

		// Clamped at zero: a position of 320 with a duration of 300 shows 0 rather than -20.
		int remainingTime = Math.max(0, duration - currentPosition);
		_remainingTime.setText(Formats.formatTime(remainingTime));
	}

	@Override
	public void showPlayer() {
		// getView is null before onCreateView and after the view is destroyed, so visibility
		// changes are skipped then.
		View root = getView();
		if (root != null) {
			root.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hidePlayer() {
		View root = getView();
		if (root != null) {
			ViewParent parent = root.getParent();
			if (parent instanceof ViewGroup) {
				// Starting a delayed transition on the parent animates the siblings as this bar
				// collapses.
				TransitionManager.beginDelayedTransition((ViewGroup) parent);
			}
			root.setVisibility(View.GONE);
		}
	}

	@Override
	public void showUnmuteToListen() {
		AlertDialogFragment.newInstance(R.string.unmute_to_listen, false)
				.setNormalTheme(R.style.AppTheme)
				.show(getChildFragmentManager(), "alert");
	}

	// OnClickListener
	@Override
	public void onClick(View v) {
		Log.d("PodcastPlayer", "onClick");
		// The button's selected state mirrors playback, because showPlaying and showPaused set it,
		// so it is passed as isCurrentlyPlaying.
		if (v.getId() == R.id.button_podcast_player) {
			presenter.onPlayClick(v.isSelected());
		} else {
			presenter.onViewClick();
		}
	}

	// SeekBar.OnSeekBarChangeListener
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// showPlayProgress also fires this callback through setProgress, so only user drags go to
		// the presenter and no feedback loop forms.
		if (fromUser) {
			presenter.onPlayProgressDragChange(progress, seekBar.getMax());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		presenter.onPlayProgressDragStart();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Sends the final thumb position and the bar's maximum so the presenter can scale it to
		// the real duration and seek.
		presenter.onPlayProgressDragStop(seekBar.getProgress(), seekBar.getMax());
	}


	/**
	 * Returns the input unchanged when it doesn't match INPUT_DATE_FORMAT, because the assignment
	 * is skipped on ParseException.
	 */
	private static String parseDate(String date) {
		try {
			date = OUTPUT_DATE_FORMAT.format(INPUT_DATE_FORMAT.parse(date));
		} catch (ParseException e) {
			// Ignore
		}

		return date;
	}

	/**
	 * The filter only admits the shown and hidden actions, so anything other than shown is handled
	 * as hidden.
	 */
	private final BroadcastReceiver _playerShownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (PodcastCacheProvider.ACTION_PODCAST_PLAYER_SHOWN.equals(intent.getAction())) {
				presenter.onPodcastPlayerShown();
			} else {
				presenter.onPodcastPlayerHidden();
			}
		}
	};
}
