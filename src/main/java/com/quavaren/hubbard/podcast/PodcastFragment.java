/*
 * Shows a podcast feed, or the downloaded episodes, as a scrolling list, using Mosby's MVP
 * fragment base. createPresenter builds the presenter from the feed URL and default image that
 * newInstance stored in the arguments. The presenter then drives the screen through the
 * PodcastView methods, which mostly hand state to the adapter or switch between the list and the
 * empty text. Taps on episode rows and player controls reach this class through the holder
 * listener interfaces and are forwarded to the presenter. onAttach must run first, because
 * createPresenter and onViewCreated both read the data provider taken from the activity.
 */
package com.quavaren.hubbard.podcast;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.mosby3.mvp.MvpFragment;
import com.quavaren.hubbard.HubbardDataProvider;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.data.AppConfig;
import com.quavaren.hubbard.data.Podcast;
import com.quavaren.hubbard.data.PodcastInfo;
import com.quavaren.hubbard.download.DownloadManagerImpl;
import com.quavaren.hubbard.player.PlayPositionManagerImpl;
import com.quavaren.hubbard.player.PlayerHandlerImpl;
import com.quavaren.hubbard.player.PlayerServiceConnection;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.List;

public class PodcastFragment extends MvpFragment<PodcastView, PodcastPresenter>
        implements PodcastView,
        PodcastPlayerHolder.PodcastPlayerListener,
        EpisodeHolder.EpisodeClickListener {

    /**
     * The downloads marker fills both string fields and the image is null. newInstance therefore
     * hands the presenter the marker as its feed argument and no default image.
     */
    public static final PodcastInfo DOWNLOADS_PODCAST = new PodcastInfo(
            PodcastPresenter.DOWNLOADS_FEED,
            PodcastPresenter.DOWNLOADS_FEED,
            null);
    private static final String ARG_FEED = "ARG_FEED";
    private static final String ARG_DEFAULT_IMAGE = "ARG_DEFAULT_IMAGE";
    /**
     * This is the hosting activity. The cast in onAttach throws ClassCastException if the activity
     * does not implement HubbardDataProvider.
     */
    private HubbardDataProvider _dataProvider;
    /**
     * Exists only between onStart and onStop.
     */
    private PlayerServiceConnection _playerServiceConnection;
    /**
     * Created lazily in createPresenter and released in onDestroyView.
     */
    private DownloadManagerImpl _downloadManager;
    private EpisodeAdapter _adapter;
    private RecyclerView _recyclerView;
    private TextView _emptyText;

    /**
     * The URL and image go into the argument Bundle so they survive when the framework re-creates
     * the fragment, and createPresenter reads them back from there.
     */
    public static PodcastFragment newInstance(PodcastInfo podcastInfo) {
        PodcastFragment fragment = new PodcastFragment();
        Bundle args = new Bundle(2);
        args.putString(ARG_FEED, podcastInfo.getUrl());
        args.putString(ARG_DEFAULT_IMAGE, podcastInfo.getImage());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A public no-argument constructor lets the framework re-create the fragment; all inputs
     * travel through the arguments.
     */
    public PodcastFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _dataProvider = (HubbardDataProvider) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_podcast, container, false);
        _recyclerView = view.findViewById(R.id.list_podcast);
        _emptyText = view.findViewById(R.id.text_podcast_empty);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super.onViewCreated is called first because the code below uses presenter, which
        // MvpFragment sets up there.
        super.onViewCreated(view, savedInstanceState);

        final Resources res = getResources();
        // Banner ad dimensions in pixels, passed to the adapter for its ad slots.
        final int adWidth = res.getDimensionPixelSize(R.dimen.banner_ad_width);
        final int adHeight = res.getDimensionPixelSize(R.dimen.banner_ad_height);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);

        _recyclerView.setHasFixedSize(true);
        _recyclerView.setLayoutManager(layoutManager);
        // The divider and the adapter are set only when a context, provider and config are
        // present. Without them the list has no adapter, and the PodcastView methods that use
        // _adapter would fail.
        if (getContext() != null && _dataProvider != null && _dataProvider.getAppConfig() != null) {
            // The dark theme selects the dark divider drawable; a null drawable means no divider
            // is added.
            int divider = _dataProvider.getAppConfig().isDarkTheme()
                    ? R.drawable.vertical_divider_dark
                    : R.drawable.vertical_divider;
            Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), divider);
            if (dividerDrawable != null) {
                DividerItemDecoration dividerItemDecoration =
                        new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                dividerItemDecoration.setDrawable(dividerDrawable);
                _recyclerView.addItemDecoration(dividerItemDecoration);
            }

            AppConfig appConfig = _dataProvider.getAppConfig();
            // The fragment is passed twice, as the episode click listener and as the player
            // listener. The ad unit is null when DFP is disabled.
            _adapter = new EpisodeAdapter(getContext(),
                    _dataProvider.getImageLoader(),
                    _dataProvider.getAppConfig().getLinkColor(),
                    presenter.getDefaultImageUri(),
                    appConfig.isDfpEnabled() ? appConfig.getDfpAdUnit() : null,
                    adWidth, adHeight,
                    presenter.shouldShowRemoveButton(),
                    this, this);
            _recyclerView.setAdapter(_adapter);
        }

        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            // Starts true and then holds loadMoreData's last result, so once the presenter returns
            // false, reaching the bottom stops asking for more.
            private boolean _willLoadMore = true;
            private boolean _isPlayerVisible = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false at the bottom of the list. The check runs only
                // when scrolling settles to idle, so one fling to the end makes at most one
                // request.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && _willLoadMore
                        && !recyclerView.canScrollVertically(1)) {

                    _willLoadMore = presenter.loadMoreData();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The player counts as visible only when the adapter shows the player row and
                // position 0 is the first visible item. For example, scrolling until position 1 is
                // first ends this condition.
                if (_adapter != null
                        && _adapter.isPlayerShown()
                        && layoutManager.findFirstVisibleItemPosition() == 0) {

                    // _isPlayerVisible remembers the last reported state, so the presenter gets
                    // one call per change rather than one per scroll event.
                    if (!_isPlayerVisible) {
                        _isPlayerVisible = true;
                        presenter.onPlayerShown();
                    }
                } else {
                    if (_isPlayerVisible) {
                        _isPlayerVisible = false;
                        presenter.onPlayerHidden();
                    }
                }
            }
        };
        _recyclerView.addOnScrollListener(scrollListener);
        // Loading starts only after the adapter and scroll listener are in place, so the first
        // results have somewhere to go.
        presenter.loadData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new connection is made on each start, with the presenter as its callback target.
        _playerServiceConnection = new PlayerServiceConnection(getContext(), presenter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This assumes onStart ran first; the field is nulled so a stale connection is not reused.
        _playerServiceConnection.release();
        _playerServiceConnection = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The download manager lives as long as the view; createPresenter makes a new one if it is
        // null.
        if (_downloadManager != null) {
            _downloadManager.release();
            _downloadManager = null;
        }
    }

    @Override
    public PodcastPresenter createPresenter() {
        Bundle args = getArguments();
        if (_downloadManager == null) {
            _downloadManager = new DownloadManagerImpl(getContext());
        }
        // PlayerHandlerImpl gets a Handler bound to the calling thread's looper. The Application
        // must implement PodcastCacheProvider or the cast throws. The feed URL and default image
        // come from the arguments written by newInstance.
        return new PodcastPresenterImpl(
                new PlayerHandlerImpl(new Handler()),
                _dataProvider.getRequestQueue(),
                _downloadManager,
                new PlayPositionManagerImpl(getContext()),
                (PodcastCacheProvider) getActivity().getApplication(),
                args.getString(ARG_FEED),
                args.getString(ARG_DEFAULT_IMAGE));
    }

    @Override
    public void setDefaultImage(String imageUrl) {
        _adapter.setDefaultImage(imageUrl);
    }

    @Override
    public void setData(List<Podcast.Episode> episodes) {
        // Replaces the whole list, stops the progress indicator and shows the list instead of the
        // empty text.
        _dataProvider.showProgress(false);
        _adapter.setEpisodes(episodes);
        _emptyText.setVisibility(View.GONE);
        _recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void addData(List<Podcast.Episode> episodes) {
        // Appends a further page; the visibility of the list and empty text is left alone.
        _adapter.addEpisodes(episodes);
    }

    @Override
    public void setActiveEpisode(Podcast.Episode episode) {
        _dataProvider.showProgress(false);
        _adapter.setSelectedEpisode(episode);
        // Both download flags are cleared so a newly selected episode does not show the previous
        // episode's download state.
        _adapter.setDownloadComplete(false);
        _adapter.setDownloading(false);
        _emptyText.setVisibility(View.GONE);
        _recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showDownloadingProgress(float percent) {
        // Clears the complete flag before marking downloading, so the two states never show
        // together.
        _adapter.setDownloadComplete(false);
        _adapter.setDownloading(true);
        _adapter.setDownloadPercent(percent);
    }

    @Override
    public void showDownloadComplete() {
        _adapter.setDownloading(false);
        _adapter.setDownloadComplete(true);
    }

    @Override
    public void showDownloadFailed() {
        // A failure clears both flags before showing the error dialog.
        _adapter.setDownloading(false);
        _adapter.setDownloadComplete(false);
        AlertDialogFragment.newInstance(R.string.podcast_download_error, false)
                .setNormalTheme(R.style.AppTheme)
                .show(getChildFragmentManager(), "alert");
    }

    @Override
    public void showBuffering() {
        // Buffering counts as playing, with the buffering indicator on top.
        _adapter.setPlaying(true);
        _adapter.setBuffering(true);
    }

    @Override
    public void showPlaying() {
        _adapter.setPlaying(true);
        _adapter.setBuffering(false);
    }

    @Override
    public void showPaused() {
        _adapter.setPlaying(false);
        _adapter.setBuffering(false);
    }

    @Override
    public void showPlayProgress(int position, int duration) {
        _adapter.setPosition(position, duration);
    }

    @Override
    public void showLoading() {
        _dataProvider.showProgress(true);
    }

    @Override
    public void showEmpty() {
        // Empty and error share one TextView, differing only in message, and both hide the list.
        _dataProvider.showProgress(false);
        _emptyText.setText(R.string.podcast_empty);
        _emptyText.setVisibility(View.VISIBLE);
        _recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void showError() {
        _dataProvider.showProgress(false);
        _emptyText.setText(R.string.podcast_error);
        _emptyText.setVisibility(View.VISIBLE);
        _recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void showFirstDownloadMessage() {
        AlertDialogFragment.newInstance(R.string.podcast_first_download_message, false)
                .setNormalTheme(R.style.AppTheme)
                .show(getChildFragmentManager(), "alert");
    }

    @Override
    public void showRemoveDownloadConfirmation(final Podcast.Episode episode) {
        // The dialog captures the episode. Only the positive button reaches the presenter; the
        // negative button leaves the download in place.
        AlertDialogFragment dialog = AlertDialogFragment
                .newInstance(getString(R.string.podcast_confirm_remove_download_format, episode.getTitle()), true)
                .setNormalTheme(R.style.AppTheme);
        dialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
                presenter.onDownloadRemoveConfirmed(episode);
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {
                // Do nothing
            }
        });
        dialog.show(getChildFragmentManager(), "confirm");
    }

    @Override
    public void showUnmuteToListen() {
        AlertDialogFragment.newInstance(R.string.unmute_to_listen, false)
                .setNormalTheme(R.style.AppTheme)
                .show(getChildFragmentManager(), "alert");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by code is ignored, so only the user's drags reach the presenter as seek
        // changes.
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
        // The final thumb position goes with the bar's max, so the presenter can scale it, for
        // example 30 of 120 as a quarter of the episode.
        presenter.onPlayProgressDragStop(seekBar.getProgress(), seekBar.getMax());
    }

    @Override
    public void onEpisodeClicked(int position) {
        // The adapter turns the holder's layout position into the episode shown there.
        presenter.onEpisodeSelected(_adapter.getEpisode(position));
    }

    @Override
    public void onRemoveClicked(int position) {
        presenter.onDownloadRemoveClick(_adapter.getEpisode(position));
    }

    @Override
    public void onDownloadClick() {
        presenter.onDownloadClick();
    }

    @Override
    public void onSkipBackClick() {
        presenter.onSkipBackClick();
    }

    @Override
    public void onSkipAheadClick() {
        presenter.onSkipAheadClick();
    }

    @Override
    public void onPlayClick(boolean isPlaying) {
        presenter.onPlayClick(isPlaying);
    }

    @Override
    public void onMoreClick(String title, String description) {
        // The details dialog is shown here directly and does not involve the presenter.
        AlertDialogFragment.newInstance(title, description, false)
                .setNormalTheme(R.style.AppTheme)
                .show(getChildFragmentManager(), "details");
    }
}
