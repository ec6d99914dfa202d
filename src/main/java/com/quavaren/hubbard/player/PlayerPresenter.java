package com.quavaren.hubbard.player;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;

/**
 * Gets playback callbacks. setPlayerManager(null) means no service is connected.
 */
public interface PlayerPresenter<V extends MvpView> extends MvpPresenter<V> {
    void setPlayerManager(PlayerManager playerManager);
    void onPlaying(String url);
    void onBuffering(String url);
    void onStopped();
}
