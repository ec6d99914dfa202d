/*
 * Process-wide application object holding shared state and lazily built network clients. onCreate
 * installs an accept-all cookie handler, then runs dependency injection. The OkHttp client, the
 * Volley queue built on it, and the image loader built on that queue are each created on first use
 * and reused afterwards. The class also keeps the app config in memory and as JSON in shared
 * preferences, and holds the current user, last ping result and rewards with their time. Podcasts
 * are cached by key with their insertion time and dropped under memory pressure.
 */
package com.quavaren.hubbard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.collection.SimpleArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quavaren.hubbard.data.AppConfig;
import com.quavaren.hubbard.data.PingResult;
import com.quavaren.hubbard.data.Podcast;
import com.quavaren.hubbard.data.Reward;
import com.quavaren.hubbard.data.User;
import com.quavaren.hubbard.di.AppComponent;
import com.quavaren.hubbard.di.AppInjector;
import com.quavaren.hubbard.podcast.PodcastCacheProvider;
import com.quavaren.hubbard.util.TLSSocketFactory;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.inject.Inject;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

public class HubbardApplication extends MultiDexApplication implements HasAndroidInjector, MediaCompanionApplication, VolleyProvider, PodcastCacheProvider {

    /**
     * 1000 * 60 * 10 = 600000 ms, which is ten minutes.
     */
    private static final long APP_CONFIG_TIME = 1000 * 60 * 10;
    /**
     * 1000 * 60 * 15 = 900000 ms, which is fifteen minutes.
     */
    private static final long PODCAST_CACHE_TIME = 1000 * 60 * 15;
    /**
     * Used as both the preferences file name and the key inside it.
     */
    private static final String APP_CONFIG_PREFS = "app_config";

    @Inject DispatchingAndroidInjector<Object> dispatchingAndroidInjector;
    @Inject AppComponent appComponent;

    private AppConfig _appConfig;
    /**
     * Stays 0 until a config is stored, so isAppConfigCurrent is false before that.
     */
    private long _lastAppConfigTimestamp;
    private User _user;
    private boolean _mainActivityRunning;
    private PingResult _lastPingResult;
    private List<Reward> _lastRewards;
    private long _lastRewardsTimestamp;
    /**
     * Null until the first setPodcast call, and set back to null by onTrimMemory.
     */
    private SimpleArrayMap<String, PodcastWrapper> _podcasts;
    private boolean _isPodcastPlayerVisible;

    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    private OkHttpClient _okHttpClient;

    @Override
    public void onCreate() {
        super.onCreate();

        // Default cookie handler accepting all cookies, shared with OkHttp through JavaNetCookieJar.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        // The cookie handler must be set before this. getOkHttpClient reads
        // CookieHandler.getDefault() when it builds the client, so a client built during or after
        // injection gets this handler.
        AppInjector.init(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only these three levels drop the podcast cache. Other levels keep it, and after a drop
        // getPodcast returns null until entries are set again.
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_RUNNING_LOW:
                _podcasts = null;
                break;
        }
    }

    @Override
    public Intent getMediaCompanionIntent() {
        return new Intent(this, HubbardMediaCompanionService.class);
    }

    public AppConfig getAppConfig() {
        return _appConfig;
    }

    public AppConfig getCachedAppConfig() {
        try {
            Gson gson = new Gson();
            // With nothing stored, json is null and Gson returns null. Malformed JSON also gives
            // null, through the catch.
            String json = getSharedPreferences(APP_CONFIG_PREFS, MODE_PRIVATE).getString(APP_CONFIG_PREFS, null);
            return gson.fromJson(json, AppConfig.class);
        } catch (JsonSyntaxException ex) {
            return null;
        }
    }

    /**
     * With store false, or a null config, only the in-memory value changes. The timestamp and the
     * stored JSON are left as they were.
     */
    public void setAppConfig(AppConfig appConfig, boolean store) {
        _appConfig = appConfig;
        if (appConfig != null && store) {
            _lastAppConfigTimestamp = System.currentTimeMillis();
            SharedPreferences.Editor editor = getSharedPreferences(APP_CONFIG_PREFS, MODE_PRIVATE).edit();
            Gson gson = new Gson();
            editor.putString(APP_CONFIG_PREFS, gson.toJson(appConfig)).apply();
        }
    }

    public boolean isAppConfigCurrent() {
        // For example, a config stored at time T counts as current up to and including T + 600000.
        return _lastAppConfigTimestamp + APP_CONFIG_TIME >= System.currentTimeMillis();
    }

    public User getCurrentUser() {
        return _user;
    }

    public void setUser(User user) {
        _user = user;
    }

    public boolean isMainActivityRunning() {
        return _mainActivityRunning;
    }

    public void setMainActivityRunning(boolean mainActivityRunning) {
        _mainActivityRunning = mainActivityRunning;
    }

    public PingResult getLastPingResult() {
        return _lastPingResult;
    }

    public void setLastPingResult(PingResult result) {
        _lastPingResult = result;
    }

    public List<Reward> getLastRewards() {
        return _lastRewards;
    }

    public void setLastRewards(List<Reward> rewards) {
        _lastRewards = rewards;
        // The timestamp is updated even when rewards is null.
        _lastRewardsTimestamp = System.currentTimeMillis();
    }

    public long getLastRewardsTimestamp() {
        return _lastRewardsTimestamp;
    }

    @Override
    public void setPodcast(String key, Podcast podcast) {
        if (_podcasts == null) {
            _podcasts = new SimpleArrayMap<>(1);
        }
        _podcasts.put(key, new PodcastWrapper(podcast));
    }

    @Override
    public Podcast getPodcast(String key, boolean maxOneHour) {
        PodcastWrapper wrapper = _podcasts == null ? null : _podcasts.get(key);
        if (wrapper != null) {
            // With maxOneHour false, an entry is returned whatever its age. With it true, an entry
            // older than PODCAST_CACHE_TIME is removed and null is returned.
            if (!maxOneHour || wrapper.time + PODCAST_CACHE_TIME >= System.currentTimeMillis()) {
                return wrapper.podcast;
            }
            _podcasts.remove(key);
        }
        return null;
    }

    @Override
    public void setPodcastPlayerVisible(boolean isVisible) {
        _isPodcastPlayerVisible = isVisible;
        // The state change is sent as a local broadcast, so it reaches only receivers in this
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(isVisible ? ACTION_PODCAST_PLAYER_SHOWN : ACTION_PODCAST_PLAYER_HIDDEN));
    }

    @Override
    public boolean isPodcastPlayerVisible() {
        return _isPodcastPlayerVisible;
    }

    @Override
    public RequestQueue getRequestQueue() {
        if (_requestQueue == null) {
            // Built on the shared OkHttp client, so Volley requests use the same cookie jar.
            _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this, getOkHttpClient());
        }
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        if (_imageLoader == null) {
            _imageLoader = new CacheImageLoader(getRequestQueue(), QuavaRenVolley.getSharedImageCache());
        }
        return _imageLoader;
    }

    public OkHttpClient getOkHttpClient() {
        if (_okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(CookieHandler.getDefault()));
            // Only below Lollipop is a TLSSocketFactory added, paired with the platform's default
            // trust manager.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory use the system's default trusted
                    // certificates.
                    factory.init((KeyStore) null);
                    TrustManager[] trustManagers = factory.getTrustManagers();
                    // The socket factory is set only when there is exactly one trust manager and
                    // it is an X509TrustManager. Otherwise the default TLS setup is kept.
                    if (trustManagers.length == 1 && trustManagers[0] instanceof X509TrustManager) {
                        builder.sslSocketFactory(new TLSSocketFactory(), (X509TrustManager) trustManagers[0]);
                    }
                } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IllegalStateException e) {
                    // On failure the client is still built, without the custom factory.
                    Log.w(HubbardApplication.class.getSimpleName(), "Error adding TLSSocketFactory", e);
                }
            }
            _okHttpClient = builder.build();
        }
        return _okHttpClient;
    }

    @Override
    public AndroidInjector<Object> androidInjector() {
        return dispatchingAndroidInjector;
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    public static AppComponent getAppComponent(Context context) {
        // Works only where the application context is a HubbardApplication. Otherwise the cast
        // throws.
        return ((HubbardApplication) context.getApplicationContext()).getAppComponent();
    }

    /**
     * Pairs a cached podcast with its insertion time, which getPodcast uses for the age check.
     */
    private static class PodcastWrapper {

        final Podcast podcast;
        final long time;

        PodcastWrapper(Podcast podcast) {
            this.podcast = podcast;
            this.time = System.currentTimeMillis();
        }
    }
}
