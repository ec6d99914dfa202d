/*
 * Shows one track passed in as a Parcelable argument: its image, name, a tappable row per artist,
 * and a like button. The button text shows the count and whether the current user likes the track.
 * When a logged-out user taps like, login opens instead; otherwise the track's count changes, the
 * provider is told, and the button is redrawn. Comments come from a FacebookCommentLoader keyed by
 * artist and track name and are written into the comments layout. Every view creation also reports
 * the track as viewed.
 */
package com.quavaren.hubbard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.hubbard.data.TimelineSong;
import com.quavaren.hubbard.data.Track;
import com.quavaren.hubbard.data.User;
import com.quavaren.hubbard.fb.Comment;
import com.quavaren.hubbard.fb.FacebookCommentLoader;

import java.util.List;

/**
 * A track: its picture, title and artists, its like, and what listeners said about it.
 */
public class TrackFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the track and onAttach reads it back.
     */
    private static final String ARG_TRACK = "track";

    private HubbardDataProvider _dataProvider;
    private Track _track;

    /**
     * Use this rather than the constructor. onAttach calls requireArguments, which throws when no
     * arguments were set.
     */
    public static TrackFragment newInstance(Track track) {
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_TRACK, track);
        TrackFragment fragment = new TrackFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _dataProvider = (HubbardDataProvider) context;
        // Read on attach, so _track is set before onCreateView uses it.
        _track = requireArguments().getParcelable(ARG_TRACK);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail, container, false);
        ((NetworkImageView) view.findViewById(R.id.image_detail)).setImageUrl(_track.getPhoto(), _dataProvider.getImageLoader());
        ((TextView) view.findViewById(R.id.text_detail_title)).setText(_track.getName());
        ViewGroup artists = view.findViewById(R.id.layout_detail_artists);
        // A track with no artist list gets an empty artists layout.
        if (_track.getArtists() != null) {
            for (TimelineSong.Artist artist : _track.getArtists()) {
                TextView row = (TextView) inflater.inflate(R.layout.item_nav, artists, false);
                row.setText(artist.getName());
                row.setOnClickListener(v -> _dataProvider.showArtist(artist.getId()));
                artists.addView(row);
            }
        }
        Button like = view.findViewById(R.id.button_detail_like);
        showLike(like);
        like.setOnClickListener(v -> {
            User user = _dataProvider.getCurrentUser();
            if (user == null) {
                _dataProvider.showLogin();
                return;
            }
            // liked is the new state: true when the user did not like the track before this tap.
            boolean liked = !user.isLikedSong(_track.getId());
            if (liked) {
                _track.addLike();
            } else {
                _track.removeLike();
            }
            _dataProvider.onTrackLikeChanged(_track, liked);
            // showLike reads the user again, so the text follows whatever isLikedSong reports
            // after onTrackLikeChanged.
            showLike(like);
        });
        showComments(this, FacebookCommentLoader.newTrackCommentLoader(requireContext(), _track.getFormattedArtist(), _track.getName()),
                view.findViewById(R.id.layout_detail_comments));
        _dataProvider.onTrackViewed(_track);
        return view;
    }

    /**
     * Formats the like count with the liked or unliked text. A logged-out user counts as not
     * liking the track.
     */
    private void showLike(Button like) {
        User user = _dataProvider.getCurrentUser();
        boolean liked = user != null && user.isLikedSong(_track.getId());
        like.setText(getString(liked ? R.string.liked_format : R.string.like_format, _track.getLikes()));
    }

    /**
     * Loads the comments in the background and lists each with who wrote it.
     */
    static void showComments(Fragment fragment, FacebookCommentLoader loader, ViewGroup into) {
        // Uses loader id 0 within the fragment's LoaderManager. If a loader with that id already
        // exists, initLoader reuses it and the loader passed in is not used.
        LoaderManager.getInstance(fragment).initLoader(0, null, new LoaderManager.LoaderCallbacks<List<Comment>>() {
            @NonNull
            @Override
            public Loader<List<Comment>> onCreateLoader(int id, Bundle args) {
                return loader;
            }

            @Override
            public void onLoadFinished(@NonNull Loader<List<Comment>> finished, List<Comment> comments) {
                // Cleared first so that a repeated delivery replaces the list instead of appending
                // to it. A null result leaves the layout empty.
                into.removeAllViews();
                if (comments != null) {
                    for (Comment comment : comments) {
                        TextView text = new TextView(into.getContext());
                        text.setText(fragment.getString(R.string.comment_format, comment.userName, comment.message));
                        into.addView(text);
                    }
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<List<Comment>> reset) {
            }
        });
    }
}
