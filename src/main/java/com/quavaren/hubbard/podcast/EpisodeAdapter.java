/*
 * Feeds a RecyclerView with three row kinds: an optional player row at position 0 for the selected
 * episode, episode rows, and, when an ad unit is set, a banner after the fifth episode and after
 * each ten episodes that follow. getItemCount, getItemViewType and getEpisodePosition each encode
 * this spacing, so all three must change together. Player state is cached in fields, and each
 * setter pushes it straight to the bound player holder or, when none is bound, asks row 0 to
 * rebind from the cache. Episode lists are copied into a list the adapter owns.
 */
package com.quavaren.hubbard.podcast;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.data.Podcast;
import com.quavaren.hubbard.util.Formats;
import com.quavaren.hubbard.util.HtmlCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = EpisodeAdapter.class.getSimpleName();
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int TYPE_PLAYER = 0;
    private static final int TYPE_EPISODE = 1;
    private static final int TYPE_BANNER_AD = 2;
    /**
     * Parses feed dates with a fixed US locale so that English day and month names match; the
     * output format uses the device locale.
     */
    private static final SimpleDateFormat INPUT_DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
    private static final SimpleDateFormat OUTPUT_DATE_FORMAT = new SimpleDateFormat("EEE. MMM d, yyyy", Locale.getDefault());

    private final LayoutInflater _layoutInflater;
    private final ImageLoader _imageLoader;
    private final int _linkColor;
    private final PodcastPlayerHolder.PodcastPlayerListener _podcastPlayerListener;
    private final EpisodeHolder.EpisodeClickListener _episodeClickListener;
    private final int _buttonColor;
    private final int _backgroundColor;
    private final boolean _showRemoveButton;

    // player fields
    private PodcastPlayerHolder _activePlayerHolder;
    /**
     * When non-null, the player row sits at adapter position 0 and every other row moves down by
     * one.
     */
    private Podcast.Episode _selectedEpisode;
    /**
     * Player state kept here so that bindPodcastPlayer can restore it whenever row 0 is rebound.
     */
    private boolean _isDownloading;
    private boolean _isDownloadComplete;
    private float _downloadPercent;
    private boolean _isBuffering;
    private boolean _isPlaying;
    private int _position;
    private int _duration;
    /**
     * Formatted date of the selected episode, parsed once per selection; setSelectedEpisode clears
     * it.
     */
    private String _parsedDate;
    private String _defaultImage;

    // list fields
    private List<Podcast.Episode> _episodes;

    // ad fields
    private final String _dfpAdUnit;
    private final int _bannerAdWidth;
    private final int _bannerAdHeight;

    EpisodeAdapter(final Context context, ImageLoader imageLoader, int linkColor, String defaultImage,
                   String dfpAdUnit, int bannerAdWidth, int bannerAdHeight, boolean showRemoveButton,
                   PodcastPlayerHolder.PodcastPlayerListener podcastPlayerListener,
                   EpisodeHolder.EpisodeClickListener episodeClickListener) {
        _layoutInflater = LayoutInflater.from(context);
        _imageLoader = imageLoader;
        _linkColor = linkColor;
        _defaultImage = defaultImage;
        _dfpAdUnit = dfpAdUnit;
        _bannerAdWidth = bannerAdWidth;
        _bannerAdHeight = bannerAdHeight;
        // Default tint for the download button; _linkColor replaces it once a download completes.
        _buttonColor = ContextCompat.getColor(context, R.color.podcastButtonTint);
        _backgroundColor = ContextCompat.getColor(context, R.color.menuBackground);
        _showRemoveButton = showRemoveButton;
        _podcastPlayerListener = podcastPlayerListener;
        _episodeClickListener = episodeClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_PLAYER:
                return new PodcastPlayerHolder(_layoutInflater.inflate(R.layout.item_podcast_player, parent, false), _linkColor, _buttonColor, _backgroundColor, _podcastPlayerListener);
            case TYPE_EPISODE:
                return new EpisodeHolder(_layoutInflater.inflate(R.layout.item_podcast, parent, false), _linkColor, _showRemoveButton, _episodeClickListener);
            case TYPE_BANNER_AD:
                return new BannerAdViewHolder(_layoutInflater.inflate(R.layout.item_podcast_ad, parent, false), _dfpAdUnit, _bannerAdWidth, _bannerAdHeight);
            // An unknown type falls back to an episode row.
            default:
                return new EpisodeHolder(_layoutInflater.inflate(R.layout.item_podcast, parent, false), _linkColor, _showRemoveButton, _episodeClickListener);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_PLAYER:
                bindPodcastPlayer((PodcastPlayerHolder) holder);
                break;
            case TYPE_EPISODE:
                // Episode rows turn the adapter position into a list index that skips the player
                // and ad rows.
                bindEpisode((EpisodeHolder) holder, getEpisodePosition(position));
                break;
            case TYPE_BANNER_AD:
                bindBannerAd((BannerAdViewHolder) holder);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // With no episodes, the list holds only the player row, or nothing.
        if (_episodes == null || _episodes.size() == 0) {
            return _selectedEpisode == null ? 0 : 1;
        }

        // Counting one fewer than the episodes means only ads that have an episode after them are
        // counted; the last line adds that one back, plus the player row. For example, 6 episodes
        // give (5+5)/10 = 1 ad, 5 give 0, and 16 give 2.
        int count = _episodes.size() - 1;
        if (_dfpAdUnit != null) {
            int numAds = (count + 5) / 10;
            count += numAds;
        }

        return count + (_selectedEpisode == null ? 1 : 2);
    }

    @Override
    public int getItemViewType(int position) {
        // The player row takes position 0, so later positions move back by one before the ad test.
        if (_selectedEpisode != null) {
            if (position == 0)
                return TYPE_PLAYER;
            else
                position -= 1;
        }

        if (_dfpAdUnit != null) {
            // Ads fall where position + 6 is a multiple of 11, which is positions 5, 16, 27 and so
            // on: five episodes, then an ad after each ten. With the player shown, these are
            // adapter positions 6, 17, 28.
            int adjustedPosition = position + 6;
            if (adjustedPosition % 11 == 0)
                return TYPE_BANNER_AD;
        }

        return TYPE_EPISODE;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Once the player holder is recycled, the setters fall back to notifyItemChanged(0). Ads
        // are paused while off screen and resumed in bindBannerAd.
        if (holder == _activePlayerHolder) {
            _activePlayerHolder = null;
        } else if (holder instanceof BannerAdViewHolder) {
            ((BannerAdViewHolder)holder).ad.pause();
        }
    }

    boolean isPlayerShown() {
        return _selectedEpisode != null;
    }

    void setSelectedEpisode(Podcast.Episode episode) {
        // Clearing the cached date makes the new episode's date parse on its next bind.
        _parsedDate = null;
        if (episode == null) {
            if (_selectedEpisode != null) {
                _selectedEpisode = null;
                notifyItemRemoved(0);
            }
        } else {
            boolean fullRefresh = _selectedEpisode == null;
            _selectedEpisode = episode;
            // The first time the player appears, every row is refreshed because all positions move
            // by one; swapping the episode rebinds only row 0.
            if (fullRefresh) {
                notifyDataSetChanged();
            } else {
                notifyItemChanged(0);
            }
        }
    }

    void setDefaultImage(String defaultImage) {
        _defaultImage = defaultImage;
    }

    /**
     * Every player setter follows one pattern: cache the value, then update the bound player
     * holder directly or, with none bound, rebind row 0 from the cache.
     */
    void setDownloading(boolean isDownloading) {
        _isDownloading = isDownloading;
        if (_activePlayerHolder != null) {
            _activePlayerHolder.downloadProgressContainer.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
            // Reapplies the cached percent so the bar shows the current value when it appears.
            _activePlayerHolder.downloadProgress.setPercent(_downloadPercent);
        } else {
            notifyItemChanged(0);
        }
    }

    void setDownloadComplete(boolean isDownloadComplete) {
        _isDownloadComplete = isDownloadComplete;
        if (_activePlayerHolder != null) {
            _activePlayerHolder.downloadButton.setSelected(isDownloadComplete);
            // A completed download is marked selected and tinted with the link colour; otherwise
            // it gets the default button tint.
            if (isDownloadComplete) {
                _activePlayerHolder.downloadButton.setColorFilter(_linkColor, PorterDuff.Mode.SRC_IN);
            } else {
                _activePlayerHolder.downloadButton.setColorFilter(_buttonColor, PorterDuff.Mode.SRC_IN);
            }
        } else {
            notifyItemChanged(0);
        }
    }

    void setBuffering(boolean isBuffering) {
        _isBuffering = isBuffering;
        if (_activePlayerHolder != null) {
            // INVISIBLE keeps the spinner's space in the layout, unlike the GONE used for the
            // download bar.
            _activePlayerHolder.progress.setVisibility(isBuffering ? View.VISIBLE : View.INVISIBLE);
        } else {
            notifyItemChanged(0);
        }
    }

    void setPlaying(boolean isPlaying) {
        _isPlaying = isPlaying;
        if (_activePlayerHolder != null) {
            _activePlayerHolder.playButton.setSelected(isPlaying);
        } else {
            notifyItemChanged(0);
        }
    }

    void setDownloadPercent(float percent) {
        _downloadPercent = percent;
        if (_activePlayerHolder != null) {
            _activePlayerHolder.downloadProgress.setPercent(percent);
        } else {
            notifyItemChanged(0);
        }
    }

    void setPosition(int position, int duration) {
        _position = position;
        _duration = duration;
        if (_activePlayerHolder != null) {
            // Seek bar and time labels are redrawn together from the cached position and duration.
            updatePosition(_activePlayerHolder);
        } else {
            notifyItemChanged(0);
        }
    }

    /**
     * Copies the given list into the owned list. A null list empties it, or leaves it null if no
     * list was ever set; every row is refreshed either way.
     */
    void setEpisodes(List<Podcast.Episode> episodes) {
        if (_episodes == null) {
            if (episodes != null) {
                _episodes = new ArrayList<>(episodes);
            }
        } else {
            _episodes.clear();
            if (episodes != null) {
                _episodes.addAll(episodes);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Appends a page of episodes. Null or empty input changes nothing; the first batch refreshes
     * everything, and later batches report an insertion that starts at the old item count. For
     * example, 6 episodes with ads and no player make 7 rows, and adding 10 makes 18, so rows 7 to
     * 17 are reported, the second ad among them.
     */
    void addEpisodes(List<Podcast.Episode> episodes) {
        int presize = 0;
        if (episodes == null || episodes.size() == 0) {
            return;
        } else if (_episodes == null) {
            _episodes = new ArrayList<>(episodes);
            notifyDataSetChanged();
            return;
        }
        presize = getItemCount();
        _episodes.addAll(episodes);
        notifyItemRangeInserted(presize, getItemCount()-presize);
    }

    /**
     * position must be an episode row's adapter position.
     */
    Podcast.Episode getEpisode(int position) {
        return _episodes.get(getEpisodePosition(position));
    }

    /**
     * Subtracts the ads before the position, then the player row. For example, with ads and the
     * player shown, adapter position 7 gives (7+5)/11 = 1 ad and 7 - 1 - 1 = 5, the sixth episode;
     * without the player, position 17 gives 17 - 2 = 15.
     */
    private int getEpisodePosition(int position) {
        if (_dfpAdUnit != null) {
            int offset = (position + 5)/11;
            position -= offset;
        }
        if (_selectedEpisode !=null) {
            position -= 1;
        }
        return position;
    }

    /**
     * Fits the description in two passes. The first layout resets it to 5 lines with More hidden;
     * the next layout clamps it to 4 lines and shows More if the text needs more than 4 lines and
     * its last line is ellipsized. The listener then removes itself, so it runs once per bind.
     */
    private void addPlayerLayoutListener(final PodcastPlayerHolder holder) {
        holder.description.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean secondPass;

            @Override
            public void onGlobalLayout() {
                if (secondPass) {
                    Log.d(TAG, "player layout: second pass");
                    Layout layout = holder.description.getLayout();
                    if (layout != null) {
                        int lines = layout.getLineCount();
                        // Text that fits in five lines stays fully shown; only text cut off on the
                        // fifth line is trimmed to four.
                        if (lines > 4) {
                            if (layout.getEllipsisCount(lines - 1) > 0) {
                                Log.d(TAG, "player layout: ellipsized!");
                                holder.description.setMaxLines(4);
                                holder.moreButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    holder.description.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    Log.d(TAG, "player layout: first pass");
                    secondPass = true;
                    holder.description.setMaxLines(5);
                    holder.moreButton.setVisibility(View.GONE);
                }
            }
        });
    }

    private void bindPodcastPlayer(PodcastPlayerHolder holder) {
        // Keeping the holder lets the setters update it directly until it is recycled.
        _activePlayerHolder = holder;
        addPlayerLayoutListener(holder);

        // Falls back to the podcast-wide default image when the episode has none.
        holder.image.setImageUrl(_selectedEpisode.getImage() == null ? _defaultImage : _selectedEpisode.getImage(), _imageLoader);
        holder.image.setContentDescription(_selectedEpisode.getTitle());
        holder.title.setText(_selectedEpisode.getTitle());
        // Parsed on the first bind after a selection and reused on later rebinds.
        if (_parsedDate == null) {
            _parsedDate = parseDate(_selectedEpisode.getPubDate());
        }
        holder.date.setText(_parsedDate);
        holder.description.setText(HtmlCompat.fromHtml(_selectedEpisode.getDescription()).toString());

        if (_isDownloadComplete) {
            holder.downloadButton.setSelected(true);
            holder.downloadButton.setColorFilter(_linkColor, PorterDuff.Mode.SRC_IN);
        } else {
            holder.downloadButton.setSelected(false);
            holder.downloadButton.setColorFilter(_buttonColor, PorterDuff.Mode.SRC_IN);
        }

        if (_isDownloading) {
            holder.downloadProgressContainer.setVisibility(View.VISIBLE);
            holder.downloadProgress.setPercent(_downloadPercent);
        } else {
            holder.downloadProgressContainer.setVisibility(View.GONE);
        }

        updatePosition(holder);

        holder.progress.setVisibility(_isBuffering ? View.VISIBLE : View.INVISIBLE);

        holder.playButton.setSelected(_isPlaying);
        // More passes the title and a plain-text description to the listener; with no listener,
        // the button gets no click handler.
        if (_podcastPlayerListener != null) {
            holder.moreButton.setOnClickListener(v -> _podcastPlayerListener.onMoreClick(_selectedEpisode.getTitle(), HtmlCompat.fromHtml(_selectedEpisode.getDescription()).toString()));
        }
    }

    private void bindEpisode(EpisodeHolder holder, int position) {
        Podcast.Episode episode = _episodes.get(position);
        holder.image.setImageUrl(episode.getImage()==null ? _defaultImage : episode.getImage(), _imageLoader);
        // Episode rows reparse their date on every bind; only the player row caches its date.
        holder.date.setText(parseDate(episode.getPubDate()));
        holder.title.setText(episode.getTitle());
        holder.description.setText(HtmlCompat.fromHtml(episode.getDescription()).toString());
    }

    private void bindBannerAd(BannerAdViewHolder holder) {
        // Resumes the ad that was paused when this holder was last recycled.
        holder.ad.resume();
    }

    private void updatePosition(PodcastPlayerHolder holder) {
        // A duration below 1 gives the seek bar a max of 100. Remaining time is clamped at 0, e.g.
        // position 90 against duration 60 shows 0 remaining.
        holder.seekBar.setMax(_duration < 1 ? 100 : _duration);
        holder.seekBar.setProgress(_position);

        int remaining = Math.max(0, _duration - _position);
        holder.elapsedTime.setText(Formats.formatTime(_position));
        holder.remainingTime.setText(Formats.formatTime(remaining));

    }

    /**
     * Rewrites a feed date in the short display form; text that does not match the input pattern
     * comes back unchanged.
     */
    private static String parseDate(String dateStr) {
        try {
            Date date = INPUT_DATE_FORMAT.parse(dateStr);
            return OUTPUT_DATE_FORMAT.format(date);
        } catch (ParseException e) {
            return dateStr;
        }
    }
}
