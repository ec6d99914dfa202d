/*
 * Holds the app's navigation and shared state behind the HubbardDataProvider and MainRouter
 * interfaces that the fragments cast their host to. onCreate wires the views and sign-in
 * callbacks; onStart registers local broadcast receivers, binds MediaService and loads the station
 * config when it is not current. applyAppConfig then builds the drawer, adds the player fragments
 * once and runs any intent held back until a config existed. Most actions go through the
 * application's Volley queue, and their results are fed into the application object, the drawer
 * header and the navigation list; onStop undoes what onStart registered.
 */
package com.quavaren.hubbard;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quavaren.hubbard.alertplayer.AlertPlayerFragment;
import com.quavaren.hubbard.data.AppConfig;
import com.quavaren.hubbard.data.Artist;
import com.quavaren.hubbard.data.Notification;
import com.quavaren.hubbard.data.PingResult;
import com.quavaren.hubbard.data.PodcastInfo;
import com.quavaren.hubbard.data.Reward;
import com.quavaren.hubbard.data.SocialRegistrationResponse;
import com.quavaren.hubbard.data.TimelineSong;
import com.quavaren.hubbard.data.Track;
import com.quavaren.hubbard.data.User;
import com.quavaren.hubbard.data.UserUpdate;
import com.quavaren.hubbard.download.DownloadManagerImpl;
import com.quavaren.hubbard.notifications.NotificationTracker;
import com.quavaren.hubbard.notifications.NotificationsFragment;
import com.quavaren.hubbard.podcast.PodcastFragment;
import com.quavaren.hubbard.podcastplayer.PodcastPlayerFragment;
import com.quavaren.hubbard.promo.PromoAdapter;
import com.quavaren.hubbard.promo.PromoFragment;
import com.quavaren.hubbard.record.RecordAudioFragment;
import com.quavaren.hubbard.twit.TwitterSessionCallback;
import com.quavaren.hubbard.util.PrefsManager;
import com.quavaren.hubbard.volley.CircleNetworkImageView;
import com.quavaren.hubbard.volley.HubbardVolleyError;
import com.quavaren.hubbard.volley.MarkPushNotificationClickedRequest;
import com.quavaren.hubbard.volley.SocialLoginRequest;
import com.quavaren.hubbard.volley.SocialRegistrationRequest;
import com.quavaren.hubbard.volley.UserLoginRequest;
import com.quavaren.hubbard.volley.UserRegistrationRequest;
import com.quavaren.hubbard.volley.UserUpdateRequest;
import com.quavaren.media.MediaService;
import com.quavaren.media.Song;
import com.quavaren.media.SongManager;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;

/**
 * The app's one activity: it loads the station config, shows the live stream and the navigation
 * drawer, hosts the screens as fragments, and serves them shared state through
 * HubbardDataProvider.
 */
public class MainActivity extends AppCompatActivity implements HasAndroidInjector, HubbardDataProvider, MainRouter {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Read permissions asked for by both the Facebook login and the Facebook registration flow.
     */
    private static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("public_profile", "email");

    @Inject
    DispatchingAndroidInjector<Object> dispatchingAndroidInjector;

    private HubbardApplication _application;
    private PrefsManager _prefsManager;
    private NotificationTracker _notificationTracker;
    private Tracker _tracker;

    private DrawerLayout _drawer;
    private Toolbar _toolbar;
    private TextView _nowPlaying;
    private View _progress;
    /**
     * Both adapters exist from construction, so the drawer lists can be attached in onCreate
     * before any config has arrived.
     */
    private final NavAdapter _navAdapter = new NavAdapter();
    private final ListenAdapter _listenAdapter = new ListenAdapter();
    private TextView _userName;
    private CircleNetworkImageView _userPhoto;
    /**
     * Made once per activity; the Facebook manager only hears results that onActivityResult
     * forwards to it.
     */
    private final TwitterAuthClient _twitterAuthClient = new TwitterAuthClient();
    private final CallbackManager _facebookCallbackManager = CallbackManager.Factory.create();
    /**
     * Set just before a Facebook flow starts and read in its success callback, which chooses
     * between logging in and filling a registration form.
     */
    private boolean _facebookForRegistration;
    /**
     * The reward to go back to once an account form is done.
     */
    private int _rewardIdAfterAccount;
    private ViewPager _promoPager;
    /**
     * Non-null exactly while promos are on screen; goBack and nextPromo test it to know.
     */
    private PromoAdapter _promoAdapter;
    private PromoFragment _currentPromo;

    /**
     * Non-null only while bound: set in onServiceConnected and cleared on disconnect and in
     * onStop, so every use checks for null.
     */
    private MediaService _mediaService;
    /**
     * An intent waiting for a config; applyAppConfig takes it and runs it through handleIntent.
     */
    private Intent _pendingIntent;
    /**
     * Null until the first list arrives, from the server or from a ping.
     */
    private List<Notification> _notifications;
    private TimelineSong _lastSong;
    /**
     * The last source given to showWebsite, read back for entries made from that page.
     */
    private String _lastDmrSource;
    private Reward.ListenAndWinFields _listenAndWinFields;
    /**
     * True while the first, AAC-preferring attempt to play the live stream is pending, which
     * allows one failure to be retried as MP3 and no more.
     */
    private boolean _originalPlayStarted;

    private final ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service hands back a local binder, so the service object is used directly in
            // this process.
            _mediaService = ((MediaService.LocalBinder) service).getService();
            // The live row's play button reads the service, so the row is bound again.
            _listenAdapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }
    };

    private final BroadcastReceiver _mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only live-stream broadcasts end or retry the first attempt. An error while it was
            // pending plays again with MP3 forced, and that play clears _originalPlayStarted, so a
            // second failure is not retried.
            if (MediaService.StreamType.LIVE_STREAM.toString().equals(intent.getStringExtra(MediaService.EXTRA_STREAM_TYPE))) {
                if (intent.getBooleanExtra(MediaService.EXTRA_WAS_ERROR, false) && _originalPlayStarted) {
                    playLiveStream(true);
                }
                // Any live-stream broadcast, whether playing, buffering, paused or failed, ends
                // the first attempt.
                _originalPlayStarted = false;
            }
            // Every media or playlist broadcast refreshes the play button and the now-playing
            // text.
            _listenAdapter.notifyDataSetChanged();
            showNowPlaying();
        }
    };

    private final BroadcastReceiver _pingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries no data; the result is read from the application object.
            PingResult pingResult = _application.getLastPingResult();
            if (pingResult != null && pingResult.getNotifications() != null) {
                setNotifications(pingResult.getNotifications());
            }
            // Stats and the next reward are written onto the current user object, then the drawer
            // header redraws its progress ring from them.
            if (pingResult != null && getCurrentUser() != null) {
                getCurrentUser().setListeningStats(pingResult.getStats());
                getCurrentUser().setNextReward(pingResult.getNextReward());
                showUser();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _application = (HubbardApplication) getApplication();
        // Keeps the device's preferences read below: the analytics switch, seen promos and the
        // uuid sent while logged out.
        _prefsManager = new PrefsManager(this);

        setContentView(R.layout.activity_main);
        _drawer = findViewById(R.id.drawer_main);
        _toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(_toolbar);
        _toolbar.setNavigationOnClickListener(v -> _drawer.openDrawer(GravityCompat.START));
        // Downloads and counts may have changed since the drawer was last shown.
        _drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                updateNotificationCount();
            }
        });
        _nowPlaying = findViewById(R.id.text_now_playing);
        _progress = findViewById(R.id.progress_main);

        // One radius in pixels serves as the spacing of both lists.
        int margin = getResources().getDimensionPixelSize(R.dimen.button_radius);
        RecyclerView navList = findViewById(R.id.list_nav);
        navList.setLayoutManager(new LinearLayoutManager(this));
        navList.addItemDecoration(new VerticalMarginItemDecoration(margin));
        navList.setAdapter(_navAdapter);
        RecyclerView listenList = findViewById(R.id.list_listen);
        // The listen list scrolls sideways and holds at most one row.
        listenList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        listenList.addItemDecoration(new HorizontalMarginItemDecoration(margin));
        listenList.setAdapter(_listenAdapter);

        _promoPager = findViewById(R.id.pager_promo);
        _promoPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The pager makes the page its primary item after this, so the page is read then.
                _promoPager.post(() -> startPromo(position, _promoAdapter.getCurrentFragment()));
            }
        });
        _userName = findViewById(R.id.text_nav_user);
        _userPhoto = findViewById(R.id.image_nav_user);
        // The header opens login while nobody is logged in and profile editing otherwise.
        findViewById(R.id.layout_nav_user).setOnClickListener(v -> {
            if (getCurrentUser() == null) {
                showLogin();
            } else {
                showEditProfile();
            }
        });
        // Shown before any config, from whatever user the application already holds.
        showUser();
        // Facebook results reach this callback only through the forwarding in onActivityResult.
        LoginManager.getInstance().registerCallback(_facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String token = loginResult.getAccessToken().getToken();
                // The same Facebook token either logs in or fills a registration form, depending
                // on which button started the flow.
                if (_facebookForRegistration) {
                    socialRegister(R.string.api_facebook_register_format, token, null);
                } else {
                    socialLogIn(R.string.api_facebook_login_format, token, null);
                }
            }

            // A cancelled Facebook login changes nothing and shows nothing.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        HubbardFcmListenerService.initialize(this);

        // The launch intent waits here even when a config is already in memory, since onPostCreate
        // applies that config and applyAppConfig then runs the intent.
        _pendingIntent = getIntent();
    }

    /**
     * A config already in memory is applied once the players' views exist and the label is set.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (_application.getAppConfig() != null) {
            applyAppConfig(_application.getAppConfig());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward the Facebook callback registered in onCreate never fires.
        _facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With a config the intent runs now; otherwise it replaces any intent still waiting, so
        // only the newest runs when the config arrives.
        if (getAppConfig() != null) {
            handleIntent(intent);
        } else {
            _pendingIntent = intent;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Listeners receive the new orientation as one of Configuration's ORIENTATION values.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quavaren.hubbard.ACTION_ROTATION_DETECTED")
                .putExtra("com.quavaren.hubbard.EXTRA_ROTATION_ORIENTATION", newConfig.orientation));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The application records whether this activity is visible; onStop clears the flag.
        _application.setMainActivityRunning(true);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(new Intent("com.quavaren.hubbard.ON_START"));

        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(MediaService.ACTION_BUFFERING);
        mediaFilter.addAction(MediaService.ACTION_PLAYING);
        mediaFilter.addAction(MediaService.ACTION_PAUSED);
        mediaFilter.addAction(MediaService.ACTION_STOPPED);
        // One receiver takes both play-state actions and playlist changes; the playlist filter
        // also names the data scheme, because an intent carrying data matches only filters that
        // list its scheme.
        broadcastManager.registerReceiver(_mediaReceiver, mediaFilter);
        IntentFilter playlistFilter = new IntentFilter(SongManager.ACTION_PLAYLIST_CHANGED);
        playlistFilter.addDataScheme(SongManager.PLAYLIST_URI_SCHEME);
        broadcastManager.registerReceiver(_mediaReceiver, playlistFilter);
        broadcastManager.registerReceiver(_pingReceiver, new IntentFilter(HubbardMediaCompanionService.ACTION_NEW_PING_RESULT));

        MediaService.safeStart(this);
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected later fills
        // _mediaService.
        bindService(new Intent(this, MediaService.class), _mediaServiceConnection, BIND_AUTO_CREATE);

        // A config that is not current is fetched on each start; a current one is kept as it is.
        if (!_application.isAppConfigCurrent()) {
            loadAppConfig();
        }
        // Notifications are reloaded on every start, whatever the config's state.
        loadNotifications();
    }

    @Override
    protected void onStop() {
        super.onStop();
        _application.setMainActivityRunning(false);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(new Intent("com.quavaren.hubbard.ON_STOP"));
        broadcastManager.unregisterReceiver(_mediaReceiver);
        broadcastManager.unregisterReceiver(_pingReceiver);
        unbindService(_mediaServiceConnection);
        // Unbinding does not call onServiceDisconnected, so the field is cleared here.
        _mediaService = null;
    }

    @Override
    public void onBackPressed() {
        // The system's default back, which leaves the activity, runs only when goBack finds
        // nothing to close.
        if (!goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public AndroidInjector<Object> androidInjector() {
        return dispatchingAndroidInjector;
    }

    // ------------------------------------------------------------ station config

    /**
     * Offline, the config comes from the request's cache or, failing that, from the last one
     * stored.
     */
    private void loadAppConfig() {
        // A fresh config is stored with true and a fallback with false; both are then applied the
        // same way.
        getRequestQueue().add(new AppConfig.AppConfigRequest(
                getString(R.string.api_main_settings_format, getApiDomain()),
                appConfig -> {
                    _application.setAppConfig(appConfig, true);
                    applyAppConfig(appConfig);
                },
                this::onAppConfigError));
    }

    private void onAppConfigError(VolleyError error) {
        // The cached response carried by the error comes first, then the config the application
        // stored last; with neither, the user only sees a toast and nothing is applied.
        AppConfig appConfig = error instanceof VolleyErrorWithCachedResponse
                ? (AppConfig) ((VolleyErrorWithCachedResponse) error).response
                : _application.getCachedAppConfig();
        if (appConfig != null) {
            _application.setAppConfig(appConfig, false);
            applyAppConfig(appConfig);
        } else {
            Toast.makeText(this, R.string.main_error_config, Toast.LENGTH_LONG).show();
        }
    }

    private void applyAppConfig(AppConfig appConfig) {
        _toolbar.setTitle(appConfig.getStationName());

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // The tracker is made from the first config's ID and kept; later configs do not replace
        // it.
        if (_tracker == null) {
            _tracker = analytics.newTracker(appConfig.getGoogleAnalyticsId());
        }
        // Opted out when either the station disables analytics or the user has turned it off.
        analytics.setAppOptOut(!appConfig.isGoogleAnalyticsEnabled() || !_prefsManager.isAnalyticsEnabled());

        buildNavigation(appConfig);
        _listenAdapter.notifyDataSetChanged();
        showNowPlaying();

        // The players need the config, so they come with the first one, and so does what the app
        // was opened for.
        if (getSupportFragmentManager().findFragmentById(R.id.container_podcast_player) == null) {
            // commitNowAllowingStateLoss adds both players at once, even after state was saved, so
            // findFragmentById finds them in this same pass and the check above is false next
            // time.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_podcast_player, new PodcastPlayerFragment())
                    .add(R.id.container_alert_player, new AlertPlayerFragment())
                    .commitNowAllowingStateLoss();
            // Promos are offered only on this first pass; a later config reload shows none.
            showPromos(appConfig);
        }
        // The field is cleared before the intent runs, so anything that leads back here does not
        // run it twice.
        if (_pendingIntent != null) {
            Intent intent = _pendingIntent;
            _pendingIntent = null;
            handleIntent(intent);
        }
    }

    /**
     * One item for each screen the config enables.
     */
    private void buildNavigation(AppConfig appConfig) {
        // Rebuilt from scratch on every call, which is also how login state and the notification
        // count reach the list.
        _navAdapter.clear();
        _navAdapter.add(getString(R.string.main_nav_listen), this::showMain);
        if (appConfig.getPodcasts() != null) {
            for (PodcastInfo podcast : appConfig.getPodcasts()) {
                _navAdapter.add(podcast.getTitle(), () -> showPodcast(podcast));
            }
        }
        // The downloads item appears only while the device holds downloads.
        if (DownloadManagerImpl.hasDownloads(this)) {
            _navAdapter.add(getString(R.string.main_nav_downloads), () -> showPodcast(PodcastFragment.DOWNLOADS_PODCAST));
        }
        if (appConfig.isMicDropEnabled()) {
            _navAdapter.add(TextUtils.isEmpty(appConfig.getMicDropTitle()) ? getString(R.string.main_nav_open_mic) : appConfig.getMicDropTitle(),
                    () -> showFragment(new RecordAudioFragment()));
        }
        if (appConfig.isAlarmEnabled()) {
            _navAdapter.add(getString(R.string.main_nav_alarm), () -> showFragment(new AlarmFragment()));
        }
        if (appConfig.isRewardsEnabled()) {
            _navAdapter.add(getString(R.string.main_nav_rewards), this::showRewards);
        }
        _navAdapter.add(getString(R.string.main_nav_timeline), this::showTimeline);
        if (appConfig.isContestsEnabled()) {
            _navAdapter.add(getString(R.string.main_nav_contests), () -> showFragment(new ContestsFragment()));
        }
        // Log out is listed only while a user is logged in.
        if (getCurrentUser() != null) {
            _navAdapter.add(getString(R.string.account_log_out), this::logOut);
        }
        // For example 3 unseen gives the count format filled with 3, and none gives the plain
        // label.
        int unseen = getUnseenNotificationCount();
        _navAdapter.add(unseen > 0 ? getString(R.string.main_nav_notifications_format, unseen) : getString(R.string.main_nav_notifications),
                () -> showFragment(new NotificationsFragment()));
        // Copied into a new list so appending the help links leaves the config's station links as
        // they are.
        List<AppConfig.Link> links = new ArrayList<>(appConfig.getStationLinks());
        if (appConfig.getHelpLinks() != null) {
            links.addAll(appConfig.getHelpLinks());
        }
        for (AppConfig.Link link : links) {
            _navAdapter.add(link.getTitle(), () -> showWebsite(link.getUrl()));
        }
        // Names pair with links by index, so the string array must list the seven networks in this
        // order; a null link skips its name.
        String[] socialNames = getResources().getStringArray(R.array.social_links);
        String[] socialLinks = {appConfig.getFacebookLink(), appConfig.getTwitterLink(), appConfig.getInstagramLink(),
                appConfig.getYouTubeLink(), appConfig.getPinterestLink(), appConfig.getVineLink(), appConfig.getBlogLink()};
        for (int i = 0; i < socialLinks.length; i++) {
            String url = socialLinks[i];
            if (url != null) {
                _navAdapter.add(socialNames[i], () -> showWebsite(url));
            }
        }
        if (appConfig.isSmartspeakerEnabled()) {
            _navAdapter.add(getString(R.string.main_nav_smart_speaker), () -> showWebsite(appConfig.getAlexaDeepLinkUrl()));
            _navAdapter.add(getString(R.string.main_nav_smart_speaker_help), () -> showWebsite(appConfig.getAlexaHelpPageUrl()));
        }
        _navAdapter.notifyDataSetChanged();
    }

    // ------------------------------------------------------------ main screen and live stream

    private void showMain() {
        // A null name with POP_BACK_STACK_INCLUSIVE empties the whole back stack, leaving the main
        // screen.
        getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        _drawer.closeDrawers();
    }

    private void showFragment(Fragment fragment) {
        // Each screen replaces the main container and is pushed on the back stack, so back returns
        // to the previous screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_main, fragment)
                .addToBackStack(null)
                .commit();
        _drawer.closeDrawers();
    }

    private boolean isLivePlaying() {
        // False while unbound, even if the service is playing.
        return _mediaService != null && _mediaService.isPlaying()
                && _mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM;
    }

    private void toggleLiveStream() {
        if (isLivePlaying()) {
            MediaService.stop(this);
        } else if (getAppConfig() != null) {
            onAnalyticsEvent("Stream", "Play", (String) null);
            playLiveStream(false);
        }
    }

    /**
     * The AAC stream plays first, as for the alarm and Android Auto, and a failed play is retried
     * once as MP3.
     */
    private void playLiveStream(boolean forcePlayMp3) {
        AppConfig appConfig = getAppConfig();
        // A forced MP3 play is not a first attempt, so its failure is not retried.
        _originalPlayStarted = !forcePlayMp3;
        // A null AAC stream leaves only the MP3 URL to play.
        new MediaService.PlayStreamCommandBuilder(this, Uri.parse(appConfig.getStream()), appConfig.getStationName())
                .setAdtsStream(forcePlayMp3 ? null : appConfig.getAacStream())
                .execute();
    }

    private void showNowPlaying() {
        List<Song> playlist = SongManager.getInstance(this).getPlaylist(MediaService.LIVE_STREAM_ID);
        // Shows the first song of the live playlist only while the live stream plays; otherwise
        // the text is cleared.
        _nowPlaying.setText(isLivePlaying() && !playlist.isEmpty() ? playlist.get(0).getTitle() : null);
    }

    /**
     * The live stream's row.
     */
    private class ListenAdapter extends RecyclerView.Adapter<ListenMenuItemHolder> {
        @NonNull
        @Override
        public ListenMenuItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Any tap on the row toggles the live stream, whatever the position.
            return new ListenMenuItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listen_menu, parent, false),
                    position -> toggleLiveStream());
        }

        @Override
        public void onBindViewHolder(@NonNull ListenMenuItemHolder holder, int position) {
            AppConfig appConfig = getAppConfig();
            holder.image.setImageUrl(appConfig.getHeaderLogo(), getImageLoader());
            holder.title.setText(appConfig.getStationName());
            holder.playButton.setSelected(isLivePlaying());
        }

        @Override
        public int getItemCount() {
            // One row once a config exists and none before, so binding reads the config only when
            // there is one.
            return getAppConfig() == null ? 0 : 1;
        }
    }

    // ------------------------------------------------------------ notifications and push

    /**
     * Opened from a push notification: tells the server, then plays its audio or shows its page.
     * Runs once the config has set up the screen.
     */
    private void handleIntent(Intent intent) {
        // An alarm intent releases AlarmReceiver's wake lock whether or not it came from a push.
        if (intent.hasExtra(AlarmReceiver.EXTRA_ALARM_TIME)) {
            AlarmReceiver.AlarmWakeLock.release();
        }
        // Only intents from a push notification go further.
        if (!intent.getBooleanExtra("com.quavaren.hubbard.EXTRA_FROM_PUSH_NOTIFICATION", false)) {
            return;
        }
        String type = intent.getStringExtra("com.quavaren.hubbard.NOTIFICATION_TYPE");
        String id = intent.getStringExtra("com.quavaren.hubbard.NOTIFICATION_ID");
        if (type != null) {
            // The click is reported when the push has a type; the response is ignored and failures
            // are only logged.
            getRequestQueue().add(new MarkPushNotificationClickedRequest(this, getString(R.string.api_mark_push_clicked_format, getApiDomain()),
                    type, id, response -> { }, error -> Log.w(TAG, "Error marking push clicked: " + error.getMessage(), error)));
        }
        String message = intent.getStringExtra("com.quavaren.hubbard.MESSAGE");
        String url = intent.getData() != null ? intent.getData().toString() : null;
        String audioUrl = intent.getStringExtra("com.quavaren.hubbard.AUDIO_URL");
        String videoUrl = intent.getStringExtra("com.quavaren.hubbard.VIDEO_URL");
        // Audio wins over video and video over a plain link; only the plain link hands the app's
        // session cookies to the page.
        if (audioUrl != null) {
            // A numeric id doubles as the reward id, so "42" gives 42; any other id, or none,
            // gives 0.
            int rewardId = id != null && id.matches("\\d+") ? Integer.parseInt(id) : 0;
            playAudioNotification(Notification.forAudioPushNotification(rewardId, url, message, audioUrl));
        } else if (videoUrl != null) {
            showWebsite(videoUrl, false, null);
        } else if (url != null) {
            showWebsite(url, true, null);
        }
    }

    private void loadNotifications() {
        getRequestQueue().add(new Notification.NotificationListRequest(getString(R.string.api_notifications_format, getApiDomain()),
                this::setNotifications,
                error -> Log.w(TAG, "Error loading notifications: " + error.getMessage(), error)));
    }

    /**
     * Newest first. While nobody is logged in, read and seen come from this device's tracker.
     */
    private void setNotifications(List<Notification> notifications) {
        List<Notification> sorted = new ArrayList<>(notifications);
        // A sorted copy, so the caller's list stays in its own order.
        Collections.sort(sorted);
        // With a user logged in, the seen and viewed flags stay as received.
        if (getCurrentUser() == null) {
            NotificationTracker tracker = getNotificationTracker();
            for (Notification notification : sorted) {
                if (tracker.isSeen(notification.getId())) {
                    notification.setSeen();
                }
                if (tracker.isViewed(notification.getId())) {
                    notification.setViewed();
                }
            }
        }
        _notifications = sorted;
        // Open notification screens hear of the change by broadcast, then the drawer is rebuilt
        // with the new count.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NotificationsFragment.ACTION_NOTIFICATIONS_UPDATED));
        updateNotificationCount();
    }

    private int getUnseenNotificationCount() {
        int unseen = 0;
        if (_notifications != null) {
            for (Notification notification : _notifications) {
                if (!notification.isSeen()) {
                    unseen++;
                }
            }
        }
        return unseen;
    }

    // ------------------------------------------------------------ MainRouter

    /**
     * Closes the drawer, or else goes back a screen; false when there is nothing to go back from.
     */
    @Override
    public boolean goBack() {
        // Back closes promos first, before the drawer and the back stack.
        if (_promoAdapter != null) {
            closePromos();
            return true;
        }
        if (_drawer.isDrawerOpen(GravityCompat.START)) {
            _drawer.closeDrawers();
            return true;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Pauses what plays, for the open mic.
     */
    public void pause() {
        MediaService.pause(this);
    }

    /**
     * Stops what plays, before the open mic records or plays back.
     */
    public void stop() {
        MediaService.stop(this);
    }

    // ------------------------------------------------------------ HubbardDataProvider

    @Override
    public boolean isTwitterEnabled() {
        // Twitter sign-in is offered only when the config has a Twitter link.
        return getAppConfig() != null && getAppConfig().getTwitterLink() != null;
    }

    @Override
    public RequestQueue getRequestQueue() {
        return _application.getRequestQueue();
    }

    @Override
    public ImageLoader getImageLoader() {
        return _application.getImageLoader();
    }

    @Override
    public void showProgress(boolean show) {
        _progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public AppConfig getAppConfig() {
        return _application.getAppConfig();
    }

    @Override
    public User getCurrentUser() {
        return _application.getCurrentUser();
    }

    @Override
    public String getApiDomain() {
        // A fixed string resource, so every API URL format is filled with the same domain.
        return getString(R.string.api_domain);
    }

    @Override
    public TimelineSong getLastSong() {
        return _lastSong;
    }

    @Override
    public void setLastSong(TimelineSong lastSong) {
        _lastSong = lastSong;
    }

    @Override
    public void setLastDmrSource(String lastDmrSource) {
        _lastDmrSource = lastDmrSource;
    }

    @Override
    public String getLastDmrSource() {
        return _lastDmrSource;
    }

    /**
     * While allowed, the screen follows the device; otherwise it stays in portrait.
     */
    @Override
    public void setRotationAllowed(boolean allowed) {
        setRequestedOrientation(allowed ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public PingResult getLastPingResult() {
        return _application.getLastPingResult();
    }

    @Override
    public NotificationTracker getNotificationTracker() {
        // Made on first use and reused after that.
        if (_notificationTracker == null) {
            _notificationTracker = new NotificationTracker(this);
        }
        return _notificationTracker;
    }

    @Override
    public Reward.ListenAndWinFields getListenAndWinFields() {
        return _listenAndWinFields;
    }

    @Override
    public void onScreenView(String label) {
        // Without a tracker, before the first config, screen views are dropped.
        if (_tracker != null) {
            _tracker.setScreenName(label);
            _tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onAnalyticsEvent(String category, String action, String label) {
        if (_tracker != null) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
            if (label != null) {
                builder.setLabel(label);
            }
            _tracker.send(builder.build());
        }
    }

    /**
     * The data go out as the event's parameters.
     */
    @Override
    public void onAnalyticsEvent(String category, String action, Map<String, String> data) {
        if (_tracker != null) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
            if (data != null) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    // Each entry is set on the hit as a raw parameter under its key.
                    builder.set(entry.getKey(), entry.getValue());
                }
            }
            _tracker.send(builder.build());
        }
    }

    @Override
    public void onAnalyticsEnabledChanged(boolean enabled) {
        _prefsManager.setAnalyticsEnabled(enabled);
        AppConfig appConfig = getAppConfig();
        // Opted out unless the user allows it, a config is loaded and the station enables
        // analytics; applyAppConfig checks the same again for each config.
        GoogleAnalytics.getInstance(this).setAppOptOut(!enabled || appConfig == null || !appConfig.isGoogleAnalyticsEnabled());
    }

    @Override
    public void mixpanelNotificationClicked(Notification notification) {
        // Sent as an analytics event labelled with the notification's id.
        onAnalyticsEvent("Notifications", "Clicked", String.valueOf(notification.getId()));
    }

    @Override
    public void mixpanelRewardViewed(Notification notification) {
        // Sent as an analytics event labelled with the notification's reward id.
        onAnalyticsEvent("Rewards", "Viewed", String.valueOf(notification.getRewardId()));
    }

    @Override
    public void showLogin() {
        showFragment(AccountFragment.newInstance(AccountFragment.LOG_IN, null));
    }

    @Override
    public void facebookLogIn() {
        // Marks the flow as a login before it starts, for the callback registered in onCreate.
        _facebookForRegistration = false;
        LoginManager.getInstance().logInWithReadPermissions(this, FACEBOOK_PERMISSIONS);
    }

    @Override
    public void twitterLogIn() {
        twitterLogIn(null);
    }

    @Override
    public void twitterLogIn(TwitterSessionCallback callback) {
        twitterSignIn(false, callback);
    }

    /**
     * Signs in with Twitter, then logs in with its token, or fills a registration form from it.
     */
    private void twitterSignIn(boolean register, TwitterSessionCallback callback) {
        _twitterAuthClient.authorize(this, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // The caller's callback hears of the result before the token goes to the server.
                if (callback != null) {
                    callback.success(result);
                }
                // Twitter supplies both a token and a secret and both are sent, while Facebook
                // sends its token with a null secret.
                TwitterAuthToken token = result.data.getAuthToken();
                if (register) {
                    socialRegister(R.string.api_twitter_register_format, token.token, token.secret);
                } else {
                    socialLogIn(R.string.api_twitter_login_format, token.token, token.secret);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                if (callback != null) {
                    callback.failure(exception);
                }
                Toast.makeText(MainActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void showRegister() {
        showFragment(AccountFragment.newInstance(AccountFragment.REGISTER, null));
    }

    @Override
    public void showRegisterTryFacebook() {
        _facebookForRegistration = true;
        LoginManager.getInstance().logInWithReadPermissions(this, FACEBOOK_PERMISSIONS);
    }

    @Override
    public void showRegisterTryTwitter() {
        twitterSignIn(true, null);
    }

    @Override
    public void registerUser(String firstName, String lastName, String email, String password, String address, String city,
                             String state, String zip, String country, String birthday, List<AppConfig.OptInBox> optInBoxes) {
        // The same registration with no social account.
        registerUser(firstName, lastName, email, password, address, city, state, zip, country, birthday, optInBoxes, null);
    }

    /**
     * The registration request takes no country, and no phone is asked for.
     */
    @Override
    public void registerUser(String firstName, String lastName, String email, String password, String address, String city,
                             String state, String zip, String country, String birthday, List<AppConfig.OptInBox> optInBoxes,
                             SocialRegistrationResponse socialRegistrationResponse) {
        showProgress(true);
        // The uuid the device uses while logged out is sent with the registration, as with every
        // login request below.
        getRequestQueue().add(new UserRegistrationRequest(getString(R.string.api_user_register_format, getApiDomain()),
                firstName, lastName, email, password, null, address, city, state, zip, birthday, optInBoxes,
                socialRegistrationResponse, _prefsManager.getNonLoggedInUuid(), this::onLoggedIn, this::onAccountError));
    }

    @Override
    public void updateUser(UserUpdate userUpdate, boolean showProgress) {
        // The caller chooses whether progress shows; success always hides it.
        showProgress(showProgress);
        getRequestQueue().add(new UserUpdateRequest(getString(R.string.api_user_update_format, getApiDomain()), userUpdate,
                user -> {
                    showProgress(false);
                    // Saving stores the returned user but sends no login broadcast, unlike
                    // setUser.
                    _application.setUser(user);
                    showUser();
                    // A profile edit started from a reward returns to that reward instead of the
                    // previous screen.
                    if (_rewardIdAfterAccount != 0) {
                        showMain();
                        showRewardAfterAccount();
                    } else {
                        goBack();
                    }
                }, this::onAccountError));
    }

    @Override
    public void userLogIn(String email, String password) {
        showProgress(true);
        getRequestQueue().add(new UserLoginRequest(getString(R.string.api_user_login_format, getApiDomain()), email, password,
                _prefsManager.getNonLoggedInUuid(), this::onLoggedIn, this::onAccountError));
    }

    private void socialLogIn(int urlFormat, String token, String secret) {
        showProgress(true);
        getRequestQueue().add(new SocialLoginRequest(getString(urlFormat, getApiDomain()), token, secret,
                _prefsManager.getNonLoggedInUuid(), this::onLoggedIn, this::onAccountError));
    }

    /**
     * Fills a registration form from the social account's profile.
     */
    private void socialRegister(int urlFormat, String token, String secret) {
        showProgress(true);
        getRequestQueue().add(new SocialRegistrationRequest(getString(urlFormat, getApiDomain()), token, secret,
                response -> {
                    showProgress(false);
                    showFragment(AccountFragment.newInstance(AccountFragment.REGISTER, response));
                }, this::onAccountError));
    }

    private void onLoggedIn(User user) {
        showProgress(false);
        // The user is stored and broadcast, the back stack is cleared, and only then does any
        // pending reward open.
        setUser(user);
        showMain();
        showRewardAfterAccount();
    }

    private void showRewardAfterAccount() {
        // 0 means no reward is pending; the id is reset as soon as it is used, so it opens once.
        if (_rewardIdAfterAccount != 0) {
            showReward(_rewardIdAfterAccount);
            _rewardIdAfterAccount = 0;
        }
    }

    private void logOut() {
        // The local user is cleared only after the server confirms the logout.
        getRequestQueue().add(new User.UserLogoutRequest(getString(R.string.api_user_logout_format, getApiDomain()),
                success -> setUser(null), this::onAccountError));
    }

    private void setUser(User user) {
        _application.setUser(user);
        // Other components learn of the change by local broadcast, and updateNotificationCount
        // rebuilds the drawer so the log-out item follows.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(user != null
                ? "com.quavaren.hubbard.USER_LOGGED_IN" : "com.quavaren.hubbard.USER_LOGGED_OUT"));
        showUser();
        updateNotificationCount();
    }

    /**
     * The server's message when it sent one.
     */
    private void onAccountError(VolleyError error) {
        showProgress(false);
        // Other errors, such as network failures, show the generic account message.
        Toast.makeText(this, error instanceof HubbardVolleyError ? error.getMessage() : getString(R.string.account_error),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The drawer's header: the user's photo, ringed by how far they have listened toward their
     * next reward, and name; or the way to log in.
     */
    private void showUser() {
        User user = getCurrentUser();
        _userName.setText(user == null ? getString(R.string.account_log_in) : user.getFirstName() + " " + user.getLastName());
        _userPhoto.setImageUrl(user == null ? null : user.getPhoto(), getImageLoader());
        Reward reward = user == null ? null : user.getNextReward();
        float percent = 0;
        // The reward's listening time is multiplied by 60 to match the listened figure; for
        // example a time of 30 and 900 listened give 900 * 100 / 1800 = 50, and the ring never
        // passes 100.
        if (reward != null && reward.getListeningTime() > 0) {
            // The listened figure matches the reward's period: today, this week, this month or all
            // time.
            int listened = reward.isDaily() ? user.getListenedToday() : reward.isWeekly() ? user.getListenedWeek()
                    : reward.isMonthly() ? user.getListenedMonth() : user.getListenedAllTime();
            percent = Math.min(100f, listened * 100f / (reward.getListeningTime() * 60));
        }
        _userPhoto.setPercent(percent);
    }

    @Override
    public void showTimeline() {
        showFragment(new TimelineFragment());
    }

    @Override
    public void showResetPassword() {
        showWebsite(getString(R.string.api_reset_password_format, getApiDomain()));
    }

    @Override
    public void showRewards() {
        // Opening rewards from the menu drops any saved listen-and-win data.
        _listenAndWinFields = null;
        loadRewards(() -> showFragment(new RewardsFragment()));
    }

    @Override
    public void showReward(int rewardId) {
        loadRewards(() -> {
            // Runs after the new list is stored, so it searches the fresh list; an id missing from
            // it opens nothing.
            for (Reward reward : _application.getLastRewards()) {
                if (reward.getId() == rewardId) {
                    showFragment(RewardFragment.newInstance(reward));
                }
            }
        });
    }

    /**
     * Loads the rewards, with this listener's entries and progress, in the order they sort, then
     * runs what needs them.
     */
    private void loadRewards(Runnable then) {
        showProgress(true);
        getRequestQueue().add(new Reward.RewardListRequest(getString(R.string.api_rewards_format, getApiDomain()), rewards -> {
            showProgress(false);
            // Sorted in place with Reward's own ordering before being stored in the application.
            Collections.sort(rewards);
            _application.setLastRewards(rewards);
            then.run();
        }, error -> {
            showProgress(false);
            Toast.makeText(this, R.string.reward_error, Toast.LENGTH_LONG).show();
        }));
    }

    @Override
    public List<Notification> getNotifications() {
        return _notifications;
    }

    @Override
    public void playAudioNotification(Notification notification) {
        Fragment alertPlayer = getSupportFragmentManager().findFragmentById(R.id.container_alert_player);
        // The alert player exists only after the first config, so before that the notification is
        // dropped.
        if (alertPlayer != null) {
            ((AlertPlayerFragment) alertPlayer).setNotification(notification);
        }
    }

    @Override
    public void showNotificationSettings() {
        showFragment(new SettingsFragment());
    }

    @Override
    public void updateNotificationCount() {
        // Rebuilding the whole drawer list is how the count label changes.
        if (getAppConfig() != null) {
            buildNavigation(getAppConfig());
        }
    }

    @Override
    public void showWebsite(String url) {
        showWebsite(url, false, null);
    }

    /**
     * Signing in hands the page the app's session cookies. A page opened from a push or reward
     * keeps its source for the entries made from it.
     */
    @Override
    public boolean showWebsite(String url, boolean useSso, String source) {
        // False for a null or empty URL, so callers can tell nothing was opened.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Cookies are copied only when the process-wide handler is a java.net CookieManager; each
        // of its cookies for the URL is set in the WebView's own cookie store.
        if (useSso && CookieHandler.getDefault() instanceof java.net.CookieManager) {
            for (HttpCookie cookie : ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore().get(URI.create(url))) {
                android.webkit.CookieManager.getInstance().setCookie(url, cookie.toString());
            }
        }
        if (source != null) {
            setLastDmrSource(source);
        }
        startActivity(WebActivity.createIntent(this, url));
        return true;
    }

    @Override
    public void showTrack(Track track) {
        showFragment(TrackFragment.newInstance(track));
    }

    @Override
    public void showArtist(String artistId) {
        showFragment(ArtistFragment.newInstance(artistId));
    }

    @Override
    public void showPodcast(PodcastInfo podcastInfo) {
        // The podcast's title is logged as a screen view before the screen opens.
        onScreenView(podcastInfo.getTitle());
        showFragment(PodcastFragment.newInstance(podcastInfo));
    }

    @Override
    public void onArtistViewed(Artist artist) {
        onAnalyticsEvent("Artist", "Viewed", artist.getName());
    }

    /**
     * The user's favourites follow at once; the server is told.
     */
    @Override
    public void onArtistFavoriteChanged(Artist artist, boolean isFavorite) {
        if (isFavorite) {
            // Needs a logged-in user; ArtistFragment calls this only after checking for one.
            getCurrentUser().addFavoritedArtist(artist.getId());
        } else {
            getCurrentUser().removeFavoritedArtist(artist.getId());
        }
        // The server's answer is ignored, and a failure shows the account error toast while the
        // local change stays.
        getRequestQueue().add(new Artist.ArtistFavoriteRequest(getString(isFavorite ? R.string.api_artist_favorite_format
                : R.string.api_artist_unfavorite_format, getApiDomain()), artist.getId(), response -> { }, this::onAccountError));
        onAnalyticsEvent("Artist", isFavorite ? "Favorite" : "Unfavorite", artist.getName());
    }

    @Override
    public void onTrackViewed(Track track) {
        onAnalyticsEvent("Track", "Viewed", track.getName());
    }

    @Override
    public void onTrackLikeChanged(Track track, boolean isLiked) {
        onTrackLikeChanged(track.getId(), track.getName(), isLiked);
    }

    @Override
    public void onTrackLikeChanged(TimelineSong track, boolean isLiked) {
        onTrackLikeChanged(track.getTrackId(), track.getTitle(), isLiked);
    }

    /**
     * The user's liked songs follow at once; the server is told.
     */
    private void onTrackLikeChanged(String trackId, String title, boolean isLiked) {
        if (isLiked) {
            // Like the artist case, this needs a logged-in user.
            getCurrentUser().addLikedSong(trackId);
        } else {
            getCurrentUser().removeLikedSong(trackId);
        }
        getRequestQueue().add(new Track.TrackLikeRequest(getString(isLiked ? R.string.api_track_like_format
                : R.string.api_track_unlike_format, getApiDomain()), trackId, response -> {
                    // Once the server confirms, a timeline on screen recounts the likes for that
                    // track.
                    Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container_main);
                    if (shown instanceof TimelineFragment) {
                        ((TimelineFragment) shown).countLikes(trackId);
                    }
                }, this::onAccountError));
        onAnalyticsEvent("Track", isLiked ? "Like" : "Unlike", title);
    }

    @Override
    public void onRewardEntered(Reward reward) {
        // An entered reward drops the saved listen-and-win data.
        _listenAndWinFields = null;
        onAnalyticsEvent("Rewards", "Entered", reward.getTitle());
    }

    @Override
    public void showEditProfile() {
        showFragment(AccountFragment.newInstance(AccountFragment.EDIT_PROFILE, null));
    }

    /**
     * Back to the reward once the profile is saved.
     */
    @Override
    public void showEditProfileFromReward(int rewardId) {
        _rewardIdAfterAccount = rewardId;
        showEditProfile();
    }

    @Override
    public void showLoginForReward(int rewardId, Reward.ListenAndWinFields listenAndWinData) {
        _rewardIdAfterAccount = rewardId;
        // Kept until after login, so the reward screen can read it back through
        // getListenAndWinFields.
        _listenAndWinFields = listenAndWinData;
        showLogin();
    }

    /**
     * The promos not seen yet, page by page over the main screen.
     */
    private void showPromos(AppConfig appConfig) {
        List<AppConfig.Promo> unseen = new ArrayList<>();
        if (appConfig.isPromosEnabled() && appConfig.getPromos() != null) {
            for (AppConfig.Promo promo : appConfig.getPromos()) {
                // Promos already marked seen on this device are skipped.
                if (!_prefsManager.isPromoSeen(promo.getId())) {
                    unseen.add(promo);
                }
            }
        }
        if (!unseen.isEmpty()) {
            _promoAdapter = new PromoAdapter(getSupportFragmentManager(), unseen);
            _promoPager.setAdapter(_promoAdapter);
            _promoPager.setVisibility(View.VISIBLE);
            // The first page gets no page-selected event, so it is started here once the pager has
            // made it.
            _promoPager.post(() -> startPromo(0, _promoAdapter.getCurrentFragment()));
        }
    }

    /**
     * The page shown plays, and counts as seen; the one before stops.
     */
    @Override
    public void startPromo(int promoIndex, PromoFragment promoFragment) {
        // Selecting the same page again does not stop it.
        if (_currentPromo != null && _currentPromo != promoFragment) {
            _currentPromo.stop();
        }
        _currentPromo = promoFragment;
        if (promoFragment != null) {
            promoFragment.play();
            // A promo counts as seen as soon as it starts, so it is not offered on the next
            // launch.
            setPromoSeen(promoFragment.getPromo());
            onAnalyticsEvent("Promo", "Viewed", promoFragment.getPromo().getTitle());
        }
    }

    @Override
    public void closePromos() {
        if (_currentPromo != null) {
            _currentPromo.stop();
            _currentPromo = null;
        }
        // Clearing the adapter and the field makes goBack and nextPromo treat promos as closed.
        _promoPager.setVisibility(View.GONE);
        _promoPager.setAdapter(null);
        _promoAdapter = null;
    }

    @Override
    public void duckAudioForPromo(boolean isDucked) {
        if (_mediaService != null) {
            // Does nothing while the service is unbound.
            _mediaService.setDucked(isDucked);
        }
    }

    @Override
    public void setPromoSeen(AppConfig.Promo promo) {
        _prefsManager.setPromoSeen(promo.getId());
    }

    @Override
    public void nextPromo() {
        // For example with 3 promos, page 1 moves on to page 2, while on page 2, the last, the
        // promos close.
        if (_promoAdapter != null && _promoPager.getCurrentItem() < _promoAdapter.getCount() - 1) {
            _promoPager.setCurrentItem(_promoPager.getCurrentItem() + 1);
        } else {
            closePromos();
        }
    }
}
