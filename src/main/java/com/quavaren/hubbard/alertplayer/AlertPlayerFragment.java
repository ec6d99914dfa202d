/*
 * Shows a swipe-dismissable card for an audio alert and forwards user actions to an
 * AlertPlayerPresenter created through the Mosby MVP base class. The host activity must implement
 * HubbardDataProvider; it is captured in onAttach and used for theming, the title text and
 * building the presenter. The card starts hidden and becomes visible only when the presenter calls
 * showPlayer or showPlaying. A PlayerServiceConnection tied to the presenter is created in onStart
 * and released in onStop, so it exists only while the fragment is started.
 */
package com.quavaren.hubbard.alertplayer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.transition.TransitionManager;

import com.hannesdorfmann.mosby3.mvp.MvpFragment;
import com.quavaren.hubbard.HubbardDataProvider;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.data.AppConfig;
import com.quavaren.hubbard.data.Notification;
import com.quavaren.hubbard.player.PlayerServiceConnection;
import com.quavaren.hubbard.widget.SwipeDismissTouchListener;

public class AlertPlayerFragment extends MvpFragment<AlertPlayerView, AlertPlayerPresenter>
        implements AlertPlayerView, View.OnClickListener {

    private HubbardDataProvider _dataProvider;
    private PlayerServiceConnection _playerServiceConnection;
    private TextView _message;
    private ImageView _playButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws if the host does not implement HubbardDataProvider. createPresenter and
        // onCreateView both depend on this field, so it is set before either runs.
        _dataProvider = (HubbardDataProvider) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        AppConfig appConfig = _dataProvider.getAppConfig();
        // A missing config counts as not dark.
        boolean darkTheme = appConfig != null && appConfig.isDarkTheme();
        int theme = darkTheme ? R.style.AppTheme : R.style.DarkAppTheme;
        // Wrapping the context this way makes the cloned inflater apply the chosen style to this
        // layout only.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), theme);
        LayoutInflater themedInflater = inflater.cloneInContext(ctw);

        View v = themedInflater.inflate(R.layout.fragment_alert_player, container, false);

        //noinspection ConstantConditions
        TextView title = v.findViewById(R.id.text_alert_player_title);
        // The title falls back to the app name when no config is loaded.
        title.setText(getString(R.string.alert_player_title_format,
                appConfig != null ? appConfig.getStationName() : getString(R.string.app_name)));

        _message = v.findViewById(R.id.text_alert_player_message);

        _playButton = v.findViewById(R.id.button_alert_player);
        _playButton.setOnClickListener(this);

        int linkColor = appConfig != null ? appConfig.getLinkColor() : Color.BLACK;
        // SRC_IN tints only the icon's opaque pixels, using the link colour, or black when there
        // is no config.
        _playButton.setColorFilter(linkColor, PorterDuff.Mode.SRC_IN);

        // Any swipe is allowed to dismiss. Dismissal only notifies the presenter, and the
        // presenter then hides the card and may stop the audio.
        SwipeDismissTouchListener swipeDismissTouchListener =
                new SwipeDismissTouchListener(v, null,
                        new SwipeDismissTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(Object token) {
                                return true;
                            }

                            @Override
                            public void onDismiss(View view, Object token) {
                                presenter.onSwipeDismiss();
                            }
                        });

        v.setOnTouchListener(swipeDismissTouchListener);
        // The card stays hidden until the presenter has an audio notification to show.
        v.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new connection is built on every start because onStop releases the previous one and
        // clears the field.
        _playerServiceConnection = new PlayerServiceConnection(getContext(), presenter);
    }

    @Override
    public void onStop() {
        super.onStop();
        _playerServiceConnection.release();
        _playerServiceConnection = null;
    }

    @NonNull
    @Override
    public AlertPlayerPresenter createPresenter() {
        return new AlertPlayerPresenterImpl(_dataProvider);
    }

    @Override
    public void setMessage(String message) {
        _message.setText(message);
    }

    @Override
    public void showPlaying() {
        // Playing implies visible, so the card is shown again even if it was hidden.
        showPlayer();
        _playButton.setSelected(true);
    }

    @Override
    public void showPaused() {
        // The button's selected state stands for playing: selected means playing, unselected means
        // paused.
        _playButton.setSelected(false);
    }

    @Override
    public void showPlayer()
    {
        // getView is null before onCreateView and after the view is destroyed, so the call does
        // nothing then.
        View v = getView();
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hidePlayer()
    {
        View v = getView();
        if (v != null) {
            ViewParent parent = v.getParent();
            if (parent instanceof ViewGroup) {
                // This animates the parent's layout change as the card collapses to GONE.
                TransitionManager.beginDelayedTransition((ViewGroup) parent);
            }
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_alert_player) {
            // The current selected state is passed so the presenter can toggle from it: selected
            // stops playback, unselected starts it.
            presenter.onPlayClick(v.isSelected());
        }
    }

    /**
     * The notification goes straight to the presenter, which shows the card only for notifications
     * that include audio.
     */
    public void setNotification(Notification notification) {
        presenter.setNotification(notification);
    }
}
