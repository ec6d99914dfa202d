/*
 * Calls the presenter makes on the screen: show the list or the empty state, redraw one row, pause
 * video.
 */
package com.quavaren.hubbard.notifications;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.quavaren.hubbard.data.Notification;

import java.util.List;

interface NotificationsView extends MvpView {

    void setData(List<Notification> notifications);
    void showEmpty();
    void showUpdatedNotification(Notification notification);
    void pauseVideo();
}
