/*
 * Fetches one artist by the id in its arguments through the host's Volley queue and fills the
 * detail layout when the answer arrives. The favourite button reads and changes the current user's
 * favourites through HubbardDataProvider, changing the like count on screen while the host tells
 * the server. Comments load through TrackFragment's helper into the layout's comments area.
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

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.hubbard.data.Artist;
import com.quavaren.hubbard.data.User;
import com.quavaren.hubbard.fb.FacebookCommentLoader;

/**
 * An artist from the server: picture, name and bio, the user's favourite, and what listeners said.
 */
public class ArtistFragment extends Fragment {
    private static final String ARG_ARTIST_ID = "artist_id";

    private HubbardDataProvider _dataProvider;

    public static ArtistFragment newInstance(String artistId) {
        Bundle args = new Bundle(1);
        args.putString(ARG_ARTIST_ID, artistId);
        ArtistFragment fragment = new ArtistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _dataProvider = (HubbardDataProvider) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail, container, false);
        // The view is returned empty at once; showArtist fills it later, when the response comes
        // back on the main thread.
        _dataProvider.getRequestQueue().add(new Artist.ArtistDetailsRequest(
                getString(R.string.api_artist_details_format, _dataProvider.getApiDomain()), requireArguments().getString(ARG_ARTIST_ID),
                artist -> {
                    // A response that arrives after the fragment is detached is dropped, since
                    // getString and requireContext would throw then.
                    if (isAdded()) {
                        showArtist(view, artist);
                    }
                },
                error -> Toast.makeText(requireContext(), R.string.load_error, Toast.LENGTH_LONG).show()));
        return view;
    }

    private void showArtist(View view, Artist artist) {
        ((NetworkImageView) view.findViewById(R.id.image_detail)).setImageUrl(artist.getPhoto(), _dataProvider.getImageLoader());
        ((TextView) view.findViewById(R.id.text_detail_title)).setText(artist.getName());
        ((TextView) view.findViewById(R.id.text_detail_body)).setText(artist.getBio());
        Button favorite = view.findViewById(R.id.button_detail_like);
        showFavorite(favorite, artist);
        // A logged-out user is sent to the login screen and nothing changes.
        favorite.setOnClickListener(v -> {
            User user = _dataProvider.getCurrentUser();
            if (user == null) {
                _dataProvider.showLogin();
                return;
            }
            // The new state is the opposite of the user's list; for example an artist not yet
            // favourited with 10 likes goes to 11, onArtistFavoriteChanged adds it to the list,
            // and showFavorite then switches to the favourited label.
            boolean isFavorite = !user.getFavoritedArtists().contains(artist.getId());
            if (isFavorite) {
                artist.addLike();
            } else {
                artist.removeLike();
            }
            _dataProvider.onArtistFavoriteChanged(artist, isFavorite);
            showFavorite(favorite, artist);
        });
        TrackFragment.showComments(this, FacebookCommentLoader.newArtistCommentLoader(requireContext(), artist.getName(), null),
                view.findViewById(R.id.layout_detail_comments));
        // Counted as viewed only once the details have loaded and been shown.
        _dataProvider.onArtistViewed(artist);
    }

    private void showFavorite(Button favorite, Artist artist) {
        User user = _dataProvider.getCurrentUser();
        // With nobody logged in, the plain favourite format is shown with the count.
        boolean isFavorite = user != null && user.getFavoritedArtists().contains(artist.getId());
        favorite.setText(getString(isFavorite ? R.string.favorited_format : R.string.favorite_format, artist.getLikes()));
    }
}
