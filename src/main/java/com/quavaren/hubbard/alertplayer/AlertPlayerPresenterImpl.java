/*
 * Drives the alert card from two inputs: notifications from the fragment, and playback callbacks
 * from a PlayerManager that may arrive later. A notification received before the manager exists is
 * remembered through _playOnConnect and started in setPlayerManager. The buffering and playing
 * callbacks compare the notification's audio url with the reported url, so only this alert's audio
 * marks the card as playing; other audio hides it. Each user action and each completed playback is
 * reported as an analytics event tagged with the notification's reward id as type_id.
 */
package com.quavaren.hubbard.alertplayer;

import android.util.Log;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.quavaren.hubbard.HubbardDataProvider;
import com.quavaren.hubbard.data.Notification;
import com.quavaren.hubbard.player.PlayerManager;

import java.util.Collections;

class AlertPlayerPresenterImpl extends MvpBasePresenter<AlertPlayerView>
        implements AlertPlayerPresenter {

    private final HubbardDataProvider _dataProvider;
    private Notification _notification;
    private PlayerManager _playerManager;
    /**
     * True while a notification is waiting for a PlayerManager to start it.
     */
    private boolean _playOnConnect;

    AlertPlayerPresenterImpl(HubbardDataProvider dataProvider) {
        _dataProvider = dataProvider;
    }

    @Override
    public void setNotification(Notification notification) {
        // Only notifications flagged with audio and carrying a url are kept. Any other one sets
        // the current notification to null and cancels a pending start, without hiding the card.
        if (notification.isAudioIncluded() && notification.getAudioUrl() != null) {
            _notification = notification;

            // The play event is logged on arrival, even when playback has to wait for the manager.
            _dataProvider.onAnalyticsEvent("Audio Notification", "play",
                    Collections.singletonMap("type_id", String.valueOf(notification.getRewardId())));

            if (_playerManager != null) {
                _playOnConnect = false;
                _playerManager.playAlert(notification.getAudioUrl(), notification.getText());
            } else {
                _playOnConnect = true;
            }

            // Without an attached view the message is skipped, and setMessage is not called again
            // later in this class.
            if (getView() != null) {
                getView().setMessage(notification.getText());
                getView().showPlayer();
            }
        } else {
            _notification = null;
            _playOnConnect = false;
        }
    }

    @Override
    public void onPlayClick(boolean selected) {
        // Clicks do nothing until both a manager and an audio notification exist.
        if (_playerManager != null && _notification != null) {
            // Selected means the button shows playing, so a click stops playback; otherwise
            // playAlert is called again for this alert's url.
            if (selected) {
                _playerManager.stop();
                _dataProvider.onAnalyticsEvent(
                        "Audio Notification",
                        "pause",
                        Collections.singletonMap("type_id", String.valueOf(_notification.getRewardId())));
            } else {
                _playerManager.playAlert(_notification.getAudioUrl(), _notification.getText());
                _dataProvider.onAnalyticsEvent(
                        "Audio Notification",
                        "play",
                        Collections.singletonMap("type_id", String.valueOf(_notification.getRewardId())));
            }
        }
    }

    @Override
    public void setPlayerManager(PlayerManager playerManager) {
        _playerManager = playerManager;

        // The flag is cleared before playing so a later manager does not start the alert a second
        // time.
        if (_playOnConnect) {
            _playOnConnect = false;
            if (_notification != null) {
                playerManager.playAlert(_notification.getAudioUrl(), _notification.getText());
            }
        }

        // This brings the card in line with what the manager reports now: it shows playing only
        // for this alert's url while it plays, and hides the card in every other case.
        checkMedia();
    }

    @Override
    public void onSwipeDismiss() {
        // The card hides on any swipe, even when no notification is held.
        if (getView() != null) {
            getView().hidePlayer();
        }
        if (_notification != null) {
            _dataProvider.onAnalyticsEvent("Audio Notification", "swipe",
                    Collections.singletonMap("type_id", String.valueOf(_notification.getRewardId())));

            // Playback stops only if this alert's url is current and playing, so a swipe never
            // interrupts other audio.
            if (_playerManager != null &&
                    _notification.getAudioUrl() != null &&
                    _notification.getAudioUrl().equals(_playerManager.getCurrentUrl()) &&
                    _playerManager.isPlaying()) {
                _playerManager.stop();
            }
        }
    }

    @Override
    public void onBuffering(String url) {
        // Buffering counts as playing for the button state. Any other url goes to checkMedia,
        // which usually hides the card.
        if (_notification != null &&
                _notification.getAudioUrl() != null &&
                _notification.getAudioUrl().equals(url)) {
            if (getView() != null) {
                getView().showPlaying();
            }
        } else {
            checkMedia();
        }
    }

    @Override
    public void onPlaying(String url) {
        if (_notification != null &&
                _notification.getAudioUrl() != null &&
                _notification.getAudioUrl().equals(url)) {
            if (getView() != null) {
                getView().showPlaying();
            }
        } else {
            checkMedia();
        }
    }

    // Show the paused state and report when the alert audio played to the end
    @Override
    public void onStopped() {
        if (getView() != null) {
            getView().showPaused();
        }

        // Completion is logged only when the current url is still this alert's and the manager
        // reports wasCompleted, so stopping other audio logs nothing.
        if (_playerManager != null &&
                _notification != null &&
                _notification.getAudioUrl() != null &&
                _notification.getAudioUrl().equals(_playerManager.getCurrentUrl()) &&
                _playerManager.wasCompleted()) {
            _dataProvider.onAnalyticsEvent("Audio Notification", "complete",
                    Collections.singletonMap("type_id", String.valueOf(_notification.getRewardId())));
        }
    }

    /**
     * Returns early without a manager and leaves the card unchanged. Otherwise the card shows
     * playing only when the manager's current url equals the alert url and isPlaying is true; in
     * every other case it is hidden, including when there is no notification.
     */
    private void checkMedia() {
        if (_playerManager == null) {
            return;
        }

        if (_notification != null && _notification.getAudioUrl() != null) {
            // This debug line is written only when an audio notification is held.
            Log.d("ALERT PLAYER", "checkMedia " +
                    _notification.getAudioUrl() + " -- " +
                    _playerManager.getCurrentUrl() +
                    (_playerManager.isPlaying() ? " is playing" : " not playing"));
        }

        if (_notification != null &&
                _notification.getAudioUrl() != null &&
                _notification.getAudioUrl().equals(_playerManager.getCurrentUrl()) &&
                _playerManager.isPlaying()) {
            if (getView() != null) {
                getView().showPlaying();
            }
        } else {
            if (getView() != null) {
                getView().hidePlayer();
            }
        }
    }
}
