/*
 * Actions the notifications fragment hands on: loading the list, the two buttons, row taps and
 * video starts. PlayerPresenter adds the player callbacks.
 */
package com.quavaren.hubbard.notifications;

import com.quavaren.hubbard.data.Notification;
import com.quavaren.hubbard.player.PlayerPresenter;

interface NotificationsPresenter
        extends PlayerPresenter<NotificationsView> {

    void loadData();

    void onSettingsClick();
    void onMarkAllReadClick();
    void onNotificationClick(Notification notification);
    void onNotificationMoreClick(Notification notification);
    void onNotificationAudioClick(Notification notification);
    void onVideoPlaying();
}
