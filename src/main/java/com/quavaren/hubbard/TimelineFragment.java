/*
 * Shows a paged list of recently played songs in a RecyclerView backed by the shared _songs list.
 * The first page is requested when the view is created. Whenever the list is scrolled to its
 * bottom and no request is running, the next page is requested, starting from the provider's last
 * song. Each page is appended, then each song's like count is requested, and every count response
 * refreshes that song's row. The _loading flag is set before each page request and cleared by
 * addSongs or showError, so only one page request is in flight at a time.
 */
package com.quavaren.hubbard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.hubbard.data.TimelineSong;
import com.quavaren.hubbard.data.Track;
import com.quavaren.hubbard.data.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs played lately, newest first, with their likes. The next page loads when the list is
 * scrolled to its end; a tap shows the track.
 */
public class TimelineFragment extends Fragment {
    private HubbardDataProvider _dataProvider;
    /**
     * Shared by the adapter and the like counting. Rows are located by a song's index in this
     * list.
     */
    private final List<TimelineSong> _songs = new ArrayList<>();
    private final SongAdapter _adapter = new SongAdapter();
    /**
     * True from a page request until its success or failure callback runs. It stops repeated
     * scroll events from requesting the same page twice.
     */
    private boolean _loading;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _dataProvider = (HubbardDataProvider) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(requireContext());
        list.setBackgroundResource(R.color.menuBackground);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(_adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once the list is at its bottom. A null last song
                // means the previous page came back empty, so no further page is requested.
                if (!_loading && _dataProvider.getLastSong() != null && !recyclerView.canScrollVertically(1)) {
                    _loading = true;
                    _dataProvider.getRequestQueue().add(new TimelineSong.MoreSongsRequest(url(R.string.api_timeline_more_format),
                            _dataProvider.getLastSong(), TimelineFragment.this::addSongs, TimelineFragment.this::showError));
                }
            }
        });
        // A recreated view starts over: old songs are dropped before the first page is requested
        // again.
        _songs.clear();
        _loading = true;
        _dataProvider.getRequestQueue().add(new TimelineSong.TimelineSongRequest(url(R.string.api_timeline_format),
                this::addSongs, this::showError));
        return list;
    }

    /**
     * The last song is where the next page starts; an empty page ends the list. The counts come
     * fresh from the server, since the timeline itself may be cached.
     */
    private void addSongs(List<TimelineSong> songs) {
        _loading = false;
        _dataProvider.setLastSong(songs.isEmpty() ? null : songs.get(songs.size() - 1));
        // start is the old size. For example, with 20 songs shown and 10 arriving, the adapter is
        // told of new rows 20 to 29.
        int start = _songs.size();
        _songs.addAll(songs);
        _adapter.notifyItemRangeInserted(start, songs.size());
        for (TimelineSong song : songs) {
            countLikes(song);
        }
    }

    /**
     * Once the server has taken a like or unlike, its count shows on every row of that track.
     */
    void countLikes(String trackId) {
        for (TimelineSong song : _songs) {
            if (trackId.equals(song.getTrackId())) {
                countLikes(song);
            }
        }
    }

    private void countLikes(TimelineSong song) {
        _dataProvider.getRequestQueue().add(song.getLikeCountRequest(url(R.string.api_like_count_format),
                counted -> _adapter.notifyItemChanged(_songs.indexOf(counted)), error -> { }));
    }

    private String url(int format) {
        // Fills the format's placeholder with the provider's API domain.
        return getString(format, _dataProvider.getApiDomain());
    }

    private void showError(VolleyError error) {
        // Clearing the flag lets the next scroll to the bottom retry the failed page.
        _loading = false;
        Toast.makeText(requireContext(), R.string.load_error, Toast.LENGTH_LONG).show();
    }

    private class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // An anonymous holder is enough, because views are looked up by id on each bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TimelineSong song = _songs.get(position);
            ((NetworkImageView) holder.itemView.findViewById(R.id.image_song)).setImageUrl(song.getArtUrl(), _dataProvider.getImageLoader());
            ((TextView) holder.itemView.findViewById(R.id.text_song)).setText(song.getTitle() + "\n" + song.getArtist());
            User user = _dataProvider.getCurrentUser();
            // A logged-out user always sees the unliked text.
            boolean liked = user != null && user.isLikedSong(song.getTrackId());
            Button like = holder.itemView.findViewById(R.id.button_song_like);
            like.setText(getString(liked ? R.string.liked_format : R.string.like_format, song.getLikes()));
            like.setOnClickListener(v -> {
                if (_dataProvider.getCurrentUser() == null) {
                    _dataProvider.showLogin();
                    return;
                }
                // liked was captured at bind time. The notifyItemChanged call below rebinds the
                // row, so the next tap sees the new state.
                if (liked) {
                    song.removeLike();
                } else {
                    song.addLike();
                }
                _dataProvider.onTrackLikeChanged(song, !liked);
                notifyItemChanged(_songs.indexOf(song));
            });
            // Tapping elsewhere on the row opens a Track built from this song.
            holder.itemView.setOnClickListener(v -> _dataProvider.showTrack(new Track(song)));
        }

        @Override
        public int getItemCount() {
            return _songs.size();
        }
    }
}
