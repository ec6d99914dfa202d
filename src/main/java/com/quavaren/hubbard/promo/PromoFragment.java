/*
 * Shows one promo from its Parcelable argument: the title, a photo through the image loader or a
 * video player view, and a link button shown only when the promo has a URL. Its next and close
 * buttons defer to the data provider. The video player is not made with the view. The host calls
 * play when the page should run, which builds an ExoPlayer on first use, and stop, which releases
 * it and also runs when the view is destroyed. While a promo with sound plays, the provider is
 * asked to duck other audio, and it is told to stop ducking when the player is released.
 */
package com.quavaren.hubbard.promo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.quavaren.hubbard.HubbardDataProvider;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.data.AppConfig;

/**
 * One promo page: its photo or its video, and its link. A video plays once the page is started,
 * with sound only when the promo allows it, and leads on to the next promo when it ends.
 */
public class PromoFragment extends Fragment {
    private static final String ARG_PROMO = "promo";

    private HubbardDataProvider _dataProvider;
    private AppConfig.Promo _promo;
    private PlayerView _playerView;
    /**
     * Null until the first play and again after stop. Each play after a stop builds a fresh
     * player.
     */
    private SimpleExoPlayer _player;

    public static PromoFragment newInstance(AppConfig.Promo promo) {
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_PROMO, promo);
        PromoFragment fragment = new PromoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _dataProvider = (HubbardDataProvider) context;
        // Requires the fragment to have been made by newInstance, because requireArguments throws
        // when no arguments were set.
        _promo = requireArguments().getParcelable(ARG_PROMO);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promo, container, false);
        ((TextView) view.findViewById(R.id.text_promo_title)).setText(_promo.getTitle());

        NetworkImageView image = view.findViewById(R.id.image_promo);
        // Photo and video views are toggled independently. A promo that is neither shows only its
        // title and buttons.
        image.setVisibility(_promo.isPhoto() ? View.VISIBLE : View.GONE);
        if (_promo.isPhoto()) {
            image.setImageUrl(_promo.getPhoto(), _dataProvider.getImageLoader());
        }
        _playerView = view.findViewById(R.id.player_promo);
        _playerView.setVisibility(_promo.isVideo() ? View.VISIBLE : View.GONE);

        View link = view.findViewById(R.id.button_promo_link);
        // Uses TextUtils.isEmpty, so both a null and an empty URL hide the link.
        link.setVisibility(TextUtils.isEmpty(_promo.getUrl()) ? View.GONE : View.VISIBLE);
        link.setOnClickListener(v -> _dataProvider.showWebsite(_promo.getUrl(), false, null));
        view.findViewById(R.id.button_promo_next).setOnClickListener(v -> _dataProvider.nextPromo());
        view.findViewById(R.id.button_promo_close).setOnClickListener(v -> _dataProvider.closePromos());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing here ties the player's life to the view, so no player outlives its PlayerView.
        stop();
    }

    public AppConfig.Promo getPromo() {
        return _promo;
    }

    /**
     * Plays the video of a video promo; a photo promo has nothing to play.
     */
    public void play() {
        // _playerView is null before onCreateView, so a play call made too early does nothing.
        if (!_promo.isVideo() || _playerView == null) {
            return;
        }
        if (_player == null) {
            Context context = requireContext();
            _player = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector(new AdaptiveTrackSelection.Factory()));
            // Volume 0 mutes a promo without sound, and the ducking below runs only for a promo
            // with sound.
            _player.setVolume(_promo.isVideoAudioEnabled() ? 1f : 0f);
            _player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // The end of the video advances to the next promo, just as the next button
                    // does.
                    if (playbackState == Player.STATE_ENDED) {
                        _dataProvider.nextPromo();
                    }
                }
            });
            _playerView.setPlayer(_player);
            _player.prepare(new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(context,
                    Util.getUserAgent(context, getString(R.string.app_name)))).createMediaSource(Uri.parse(_promo.getVideo())));
        }
        // Later calls reuse the existing player and only set it playing again.
        _player.setPlayWhenReady(true);
        // Ducking is requested on every play call, not only the first.
        if (_promo.isVideoAudioEnabled()) {
            _dataProvider.duckAudioForPromo(true);
        }
    }

    /**
     * Stops the video, and gives the live stream its volume back.
     */
    public void stop() {
        if (_player != null) {
            // release frees the player for good, which is why the field is nulled and play builds
            // a new one.
            _player.release();
            _player = null;
            // The duck is undone only when a player existed, matching the duck request in play.
            if (_promo.isVideoAudioEnabled()) {
                _dataProvider.duckAudioForPromo(false);
            }
        }
    }
}
