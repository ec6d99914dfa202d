/*
 * Adds alert-specific actions to the generic player presenter: receiving a notification, the play
 * toggle and swipe dismissal.
 */
package com.quavaren.hubbard.alertplayer;

import com.quavaren.hubbard.data.Notification;
import com.quavaren.hubbard.player.PlayerPresenter;

interface AlertPlayerPresenter extends PlayerPresenter<AlertPlayerView>  {
    void setNotification(Notification notification);
    void onPlayClick(boolean selected);
    void onSwipeDismiss();
}
