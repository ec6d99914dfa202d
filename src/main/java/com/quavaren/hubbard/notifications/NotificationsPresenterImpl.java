/*
 * Works on the notification list kept by the data provider instead of a copy of its own. It
 * changes flags on those Notification objects in place, then reports the changed ids with
 * NotificationMarkExecuter requests or the tracker. It also keeps the audio player and the list's
 * video from playing at once. onPlaying asks the view to pause video, and onVideoPlaying stops the
 * player manager. Leaving the screen, in detachView, marks every unseen notification as seen.
 */
package com.quavaren.hubbard.notifications;

import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.quavaren.hubbard.HubbardDataProvider;
import com.quavaren.hubbard.data.Notification;
import com.quavaren.hubbard.data.Reward;
import com.quavaren.hubbard.player.PlayerManager;
import com.quavaren.hubbard.volley.NotificationMarkExecuter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Marks notifications seen, viewed or clicked. Seen and viewed go to the local tracker when
 * getCurrentUser() is null and to the server otherwise. Clicked always goes to the server.
 */
class NotificationsPresenterImpl
        extends MvpBasePresenter<NotificationsView>
        implements NotificationsPresenter {

    private final HubbardDataProvider _dataProvider;
    /**
     * Taken from the data provider once, at construction.
     */
    private final NotificationTracker _notificationTracker;
    private final RequestQueue _requestQueue;
    private final String _markAsReadEndpoint;
    private final String _markAsClickedEndpoint;
    private final String _markAsSeenEndpoint;
    /**
     * Null until the player connection calls setPlayerManager, so onVideoPlaying checks it first.
     */
    private PlayerManager _playerManager;

    NotificationsPresenterImpl(HubbardDataProvider dataProvider,
                               RequestQueue requestQueue,
                               String markAsReadEndpoint,
                               String markAsClickedEndpoint,
                               String markAsSeenEndpoint) {
        _dataProvider = dataProvider;
        _notificationTracker = dataProvider.getNotificationTracker();
        _requestQueue = requestQueue;
        _markAsReadEndpoint = markAsReadEndpoint;
        _markAsClickedEndpoint = markAsClickedEndpoint;
        _markAsSeenEndpoint = markAsSeenEndpoint;
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);

        // Mark as seen any notifications not yet seen
        List<Notification> notifications = _dataProvider.getNotifications();
        // Only unseen notifications are collected; with three notifications of which one is
        // already seen, two ids are sent.
        if (notifications != null && notifications.size() > 0) {
            List<Integer> seenNotificationIds = new ArrayList<>(notifications.size());
            for (Notification notification : notifications) {
                if (!notification.isSeen()) {
                    // The flag is set on the shared object first, so a later detach does not send
                    // the same id again.
                    notification.setSeen();
                    seenNotificationIds.add(notification.getId());
                }
            }

            if (seenNotificationIds.size() > 0) {
                // No current user means seen state is stored locally by the tracker, not on the
                // server.
                if (_dataProvider.getCurrentUser() == null) {
                    _notificationTracker.setSeen(seenNotificationIds);
                } else {
                    NotificationMarkExecuter markExecuter = new NotificationMarkExecuter(_markAsSeenEndpoint, "seen");
                    markExecuter.execute(seenNotificationIds, _requestQueue);
                }

                // Refresh the notification count
                _dataProvider.updateNotificationCount();
            }
        }
    }

    @Override
    public void setPlayerManager(PlayerManager playerManager) {
        _playerManager = playerManager;
    }

    @Override
    public void onBuffering(String url) {
    }

    @Override
    public void onPlaying(String url) {
        if (getView() != null) {
            // Audio starting pauses any playing video, which is the reverse of onVideoPlaying.
            getView().pauseVideo();
        }
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void loadData() {
        if (getView() != null) {
            List<Notification> notifications = _dataProvider.getNotifications();
            // A null list and an empty list both lead to the empty state.
            if (notifications != null && notifications.size() > 0) {
                getView().setData(notifications);
            } else {
                getView().showEmpty();
            }
        }
    }

    @Override
    public void onSettingsClick() {
        // Logs the analytics event, with a null label, before opening the settings screen.
        _dataProvider.onAnalyticsEvent("Notifications", "View Preferences", (String) null);
        _dataProvider.showNotificationSettings();
    }

    @Override
    public void onMarkAllReadClick() {
        // Mark all notifications as read

        List<Notification> notifications = _dataProvider.getNotifications();
        if (notifications != null && notifications.size() > 0) {
            // One notification can go into both lists, one or neither; a viewed but unseen
            // notification goes only into markedAsSeen.
            List<Integer> markedAsViewed = new ArrayList<>(notifications.size());
            List<Integer> markedAsSeen = new ArrayList<>(notifications.size());

            for (Notification notification : notifications) {
                if (!notification.isViewed()) {
                    notification.setViewed();
                    markedAsViewed.add(notification.getId());
                }
                if (!notification.isSeen()) {
                    notification.setSeen();
                    markedAsSeen.add(notification.getId());
                }
            }

            // The count is refreshed only when something became seen; marking items viewed alone
            // leaves it unchanged.
            if (_dataProvider.getCurrentUser() == null) {
                if (markedAsViewed.size() > 0) {
                    _notificationTracker.setViewed(markedAsViewed);
                }
                if (markedAsSeen.size() > 0) {
                    _notificationTracker.setSeen(markedAsSeen);
                    _dataProvider.updateNotificationCount();
                }
            } else {
                if (markedAsViewed.size() > 0) {
                    // On the server, viewed state is sent with the "read" label to the read
                    // endpoint.
                    NotificationMarkExecuter markExecuter = new NotificationMarkExecuter(_markAsReadEndpoint, "read");
                    markExecuter.execute(markedAsViewed, _requestQueue);
                }
                if (markedAsSeen.size() > 0) {
                    NotificationMarkExecuter markExecuter = new NotificationMarkExecuter(_markAsSeenEndpoint, "seen");
                    markExecuter.execute(markedAsSeen, _requestQueue);
                    _dataProvider.updateNotificationCount();
                }
            }

            if (getView() != null) {
                // Rebinds the whole list, even when every notification was already viewed and
                // seen.
                getView().setData(notifications);
            }
        }
    }

    @Override
    public void onNotificationClick(Notification notification) {
        _dataProvider.mixpanelNotificationClicked(notification);

        // The flag check means repeated taps on one notification send only one clicked request.
        if (!notification.isClicked()) {
            notification.setClicked();
            NotificationMarkExecuter markClickedExecuter = new NotificationMarkExecuter(_markAsClickedEndpoint, "clicked");
            markClickedExecuter.execute(notification.getId(), _requestQueue);
        }
        if (!notification.isViewed()) {
            notification.setViewed();
            if (_dataProvider.getCurrentUser() == null) {
                _notificationTracker.setViewed(Collections.singletonList(notification.getId()));
            } else {
                // Mark current notification as read on the server
                NotificationMarkExecuter markReadExecuter = new NotificationMarkExecuter(_markAsReadEndpoint, "read");
                markReadExecuter.execute(notification.getId(), _requestQueue);
            }

            // The row is redrawn only when its viewed state changed; a tap that only sets clicked
            // does not redraw it.
            if (getView() != null) {
                getView().showUpdatedNotification(notification);
            }
        }
    }

    @Override
    public void onNotificationMoreClick(Notification notification) {
        // A reward notification opens the reward even if it also has a URL; with neither, the tap
        // does nothing.
        if (notification.isReward()) {
            _dataProvider.mixpanelRewardViewed(notification);

            _dataProvider.setLastDmrSource(Reward.SOURCE_NOTIFICATION);
            _dataProvider.showReward(notification.getRewardId());
        } else if (!TextUtils.isEmpty(notification.getUrl())) {
            _dataProvider.showWebsite(notification.getUrl(), true, Reward.SOURCE_NOTIFICATION);
        }
    }

    @Override
    public void onNotificationAudioClick(Notification notification) {
        // Plays only when the audio flag is set and an audio URL is present.
        if (notification.isAudioIncluded() && notification.getAudioUrl() != null) {
            _dataProvider.playAudioNotification(notification);
        }
    }

    @Override
    public void onVideoPlaying() {
        if (_playerManager != null) {
            // A video starting in the list stops any audio the player manager is playing.
            _playerManager.stop();
        }
    }
}
