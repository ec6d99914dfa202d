/*
 * Declares the services one object offers to the rest of the app: the shared Volley request queue
 * and image loader, the current user, app config and last ping result, navigation to login,
 * registration, timeline, rewards, tracks, artists, podcasts and web pages, and callbacks for
 * likes, favorites, analytics and promos. The interface keeps no state itself. Its getter/setter
 * pairs, such as last song or last DMR source, only declare access to values an implementation
 * holds, and any needed order of calls is left to that implementation.
 */
package com.quavaren.hubbard;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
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
import com.quavaren.hubbard.notifications.NotificationTracker;
import com.quavaren.hubbard.promo.PromoFragment;
import com.quavaren.hubbard.twit.TwitterSessionCallback;

import java.util.List;
import java.util.Map;

public interface HubbardDataProvider {

    boolean isTwitterEnabled();

    RequestQueue getRequestQueue();

    ImageLoader getImageLoader();

    void showProgress(boolean show);

    void showLogin();

    void facebookLogIn();

    void twitterLogIn();

    /**
     * Overload of twitterLogIn that also takes a TwitterSessionCallback from the caller.
     */
    void twitterLogIn(TwitterSessionCallback callback);

    void showRegister();

    void showRegisterTryFacebook();

    void showRegisterTryTwitter();

    void registerUser(String firstName, String lastName, String email, String password, String address, final String city,
                                    final String state, final String zip, String country, String birthday, List<AppConfig.OptInBox> optInBoxes);

    /**
     * Takes the same fields as the overload above plus a SocialRegistrationResponse, so a
     * registration that began with a social login can pass that response along with the form
     * fields.
     */
    void registerUser(String firstName, String lastName, String email, String password, String address, final String city,
                                    final String state, final String zip, String country, String birthday, List<AppConfig.OptInBox> optInBoxes,
                                    SocialRegistrationResponse socialRegistrationResponse);

    AppConfig getAppConfig();

    User getCurrentUser();

    void updateUser(UserUpdate userUpdate, final boolean showProgress);

    void userLogIn(final String email, final String password);

    void showTimeline();

    TimelineSong getLastSong();

    void setLastSong(final TimelineSong lastSong);

    void setLastDmrSource(final String lastDmrSource);

    String getLastDmrSource();

    void setRotationAllowed(final boolean show);

    void showResetPassword();

    void showRewards();

    void showReward(int rewardId);

    List<Notification> getNotifications();

    void playAudioNotification(final Notification notification);

    void showNotificationSettings();

    NotificationTracker getNotificationTracker();

    void updateNotificationCount();

    String getApiDomain();

    void showWebsite(String url);

    /**
     * Unlike the one-argument overload, this takes an SSO flag, which signs the page in with the
     * user's session, and the source the page was opened from, and returns whether it opened.
     */
    boolean showWebsite(String url, boolean useSso, String source);

    void showTrack(Track track);

    void showArtist(String artistId);

    void showPodcast(PodcastInfo podcastInfo);

    PingResult getLastPingResult();

    void onArtistViewed(Artist artist);

    void onArtistFavoriteChanged(Artist artist, boolean isFavorite);

    void onTrackViewed(Track track);

    void onTrackLikeChanged(Track track, boolean isLiked);

    /**
     * Second overload taking a TimelineSong instead of a Track, so like changes can be reported
     * from timeline entries as well as from track objects.
     */
    void onTrackLikeChanged(TimelineSong track, boolean isLiked);

    void onRewardEntered(Reward reward);

    void showEditProfile();

    void showEditProfileFromReward(int rewardId);

    /**
     * Takes both a reward ID and its ListenAndWinFields; getListenAndWinFields below is the
     * matching read access declared for that type.
     */
    void showLoginForReward(int rewardId, Reward.ListenAndWinFields listenAndWinData);

    Reward.ListenAndWinFields getListenAndWinFields();

    void mixpanelNotificationClicked(Notification notification);

    void mixpanelRewardViewed(Notification notification);

    void onScreenView(String label);

    void onAnalyticsEvent(String category, String action, String label);

    /**
     * Map overload of onAnalyticsEvent for events that carry several key/value fields instead of a
     * single label.
     */
    void onAnalyticsEvent(String category, String action, Map<String, String> data);

    void onAnalyticsEnabledChanged(boolean enabled);

    /**
     * startPromo takes the promo's index and the fragment that shows it, nextPromo and closePromos
     * take no arguments, and setPromoSeen takes the AppConfig.Promo itself rather than an index.
     */
    void startPromo(int promoIndex, PromoFragment promoFragment);

    void closePromos();

    void duckAudioForPromo(final boolean isDucked);

    void setPromoSeen(final AppConfig.Promo promo);

    void nextPromo();
}
