/*
 * The card operations the alert presenter uses: message text, play or pause state, and visibility.
 */
package com.quavaren.hubbard.alertplayer;

import com.hannesdorfmann.mosby3.mvp.MvpView;

interface AlertPlayerView extends MvpView {
    void setMessage(String message);
    void showPlaying();
    void showPaused();
    void showPlayer();
    void hidePlayer();
}
