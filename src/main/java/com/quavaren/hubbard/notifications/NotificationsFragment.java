/*
 * Shows the notification list in a Mosby MVP fragment. Row taps, the mark-all-read button and the
 * settings button are passed to the presenter, and the presenter answers through setData,
 * showEmpty, showUpdatedNotification and pauseVideo. onAttach must run first, because
 * onCreateView, onViewCreated and createPresenter all read the HubbardDataProvider it stores.
 * Between onStart and onStop a local broadcast receiver and a PlayerServiceConnection are live.
 * The receiver reloads the list when other code sends ACTION_NOTIFICATIONS_UPDATED.
 */
package com.quavaren.hubbard.notifications;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.mosby3.mvp.MvpFragment;
import com.quavaren.hubbard.HubbardDataProvider;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.data.AppConfig;
import com.quavaren.hubbard.data.Notification;
import com.quavaren.hubbard.player.PlayerServiceConnection;

import java.util.List;

public class NotificationsFragment
        extends MvpFragment<NotificationsView, NotificationsPresenter>
        implements NotificationsView,
                    NotificationsAdapter.NotificationClickListener,
                    View.OnClickListener {
    /**
     * Intent action for local broadcasts; while the fragment is started, each such broadcast makes
     * the presenter reload the list from the data provider.
     */
    public static final String ACTION_NOTIFICATIONS_UPDATED = "ACTION_NOTIFICATIONS_UPDATED";

    private RecyclerView _recyclerView;
    private NotificationsAdapter _adapter;
    private TextView _emptyText;
    private TextView _markAllReadButton;

    private PlayerServiceConnection _playerServiceConnection;
    /**
     * Registered in onStart and unregistered in onStop, so updates sent while the fragment is
     * stopped cause no reload.
     */
    private final BroadcastReceiver _notificationsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Need to reload data
            getPresenter().loadData();
        }
    };

    /**
     * The host activity cast in onAttach; an activity that does not implement HubbardDataProvider
     * fails here with a ClassCastException.
     */
    private HubbardDataProvider _dataProvider;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _dataProvider = (HubbardDataProvider) activity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        _recyclerView = view.findViewById(R.id.list_notifications);
        _markAllReadButton = view.findViewById(R.id.button_notifications_mark_all_read);
        _markAllReadButton.setOnClickListener(this);
        _emptyText = view.findViewById(R.id.text_notifications_empty);

        ImageView icon = view.findViewById(R.id.image_notifications_icon);
        // SRC_IN keeps the icon's shape but paints it fully in the configured link color.
        icon.setColorFilter(_dataProvider.getAppConfig().getLinkColor(), PorterDuff.Mode.SRC_IN);

        View settings = view.findViewById(R.id.button_notifications_settings);
        // The settings button shares this fragment's listener, and onClick sends every id other
        // than mark-all-read to the settings action.
        settings.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _recyclerView.setHasFixedSize(true);
        _recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        DividerItemDecoration dividerItem = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        // The divider drawable follows the theme flag, so dark themes get the dark divider.
        dividerItem.setDrawable(ContextCompat.getDrawable(getContext(),
                _dataProvider.getAppConfig().isDarkTheme()
                        ? R.drawable.vertical_divider_dark
                        : R.drawable.vertical_divider));
        _recyclerView.addItemDecoration(dividerItem);
        AppConfig appConfig = _dataProvider.getAppConfig();
        // A view made again from the back stack gets a new adapter, so the old one's player goes.
        if (_adapter != null) {
            _adapter.releasePlayer();
        }
        // The adapter gets both theme colors and this fragment as its click listener, so row
        // events come back through the NotificationClickListener methods below.
        _adapter = new NotificationsAdapter(getActivity(), _dataProvider, appConfig.getLinkColor(), appConfig.getHighlightColor(), this);
        _recyclerView.setAdapter(_adapter);
        NotificationsPresenter presenter = getPresenter();
        // Runs after super.onViewCreated, where Mosby attaches this view to the presenter;
        // loadData does nothing while no view is attached.
        presenter.loadData();
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(_notificationsUpdatedReceiver,
                    new IntentFilter(ACTION_NOTIFICATIONS_UPDATED));
            // A new connection is made on each start; the presenter receives player callbacks such
            // as setPlayerManager and onPlaying from it.
            _playerServiceConnection = new PlayerServiceConnection(context, getPresenter());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseVideo calls the same adapter method, so pausing the fragment and the presenter's
        // request to pause act the same way.
        _adapter.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_notificationsUpdatedReceiver);
        _playerServiceConnection.release();
        // Cleared so the next onStart builds a fresh connection.
        _playerServiceConnection = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _adapter.releasePlayer();
    }

    @NonNull
    @Override
    public NotificationsPresenter createPresenter() {
        // Each endpoint is a format string with the API domain filled in.
        String apiDomain = getString(R.string.api_domain);
        String markAsReadEndpoint = getString(R.string.api_mark_notification_read_format, apiDomain);
        String markAsClickedEndpoint = getString(R.string.api_mark_notification_clicked_format, apiDomain);
        String markAsSeenEndpoint = getString(R.string.api_mark_notification_seen_format, apiDomain);

        // Reads _dataProvider, so the presenter can only be created after onAttach.
        return new NotificationsPresenterImpl(
                _dataProvider,
                _dataProvider.getRequestQueue(),
                markAsReadEndpoint,
                markAsClickedEndpoint,
                markAsSeenEndpoint);
    }

    @Override
    public void setData(List<Notification> notifications) {
        _recyclerView.setVisibility(View.VISIBLE);
        _emptyText.setVisibility(View.GONE);
        // The mark-all-read button appears only when there is a list to act on.
        _markAllReadButton.setVisibility(View.VISIBLE);
        _adapter.setData(notifications);
    }

    @Override
    public void showEmpty() {
        _recyclerView.setVisibility(View.GONE);
        _emptyText.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        _markAllReadButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showUpdatedNotification(Notification notification) {
        // Redraws only the row for this notification instead of rebinding the whole list.
        _adapter.notifyItemChanged(notification);
    }

    @Override
    public void pauseVideo() {
        _adapter.onPause();
    }

    @Override
    public void onClick(View v) {
        // Only two views use this listener, so any id other than mark-all-read is the settings
        // button.
        if (v.getId() == R.id.button_notifications_mark_all_read) {
            getPresenter().onMarkAllReadClick();
        } else {
            getPresenter().onSettingsClick();
        }
    }

    @Override
    public void onNotificationClick(Notification notification) {
        getPresenter().onNotificationClick(notification);
    }

    @Override
    public void onNotificationMoreClick(Notification notification) {
        getPresenter().onNotificationMoreClick(notification);
    }

    @Override
    public void onNotificationAudioClick(Notification notification) {
        getPresenter().onNotificationAudioClick(notification);
    }

    @Override
    public void onVideoPlaying() {
        // A video starting in the list makes the presenter stop any audio player.
        getPresenter().onVideoPlaying();
    }
}
