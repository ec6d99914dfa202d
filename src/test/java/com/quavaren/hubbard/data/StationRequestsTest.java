/*
 * Sends the app's Volley requests to a test server, each test on a fresh server and a fresh
 * OkHttp-backed queue. The `send` helper passes one shared holder as both the success and the
 * error listener, waits until something arrives and clears it. Tests therefore send one request at
 * a time and cast the reply to whatever they expect, a parsed model or a VolleyError. Cookies
 * persist across sends within one test through an in-memory cookie manager, so a login can follow
 * a registration. The cases cover parsing, offline cache fallback, charset handling and field
 * defaults.
 */
package com.quavaren.hubbard.data;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.quavaren.TestStation;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.volley.HubbardVolleyError;
import com.quavaren.hubbard.volley.UserLoginRequest;
import com.quavaren.hubbard.volley.UserRegistrationRequest;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyErrorWithCachedResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

/**
 * The app's requests against the stand-in station server, through a request queue built as the
 * application builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class StationRequestsTest {
    private Context context;
    private RequestQueue queue;
    /**
     * Server address for this test, with a new port on each restart; built URLs must use it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        base = TestStation.restart().getBase();
        context = RuntimeEnvironment.getApplication();
        queue = QuavaRenVolley.newOkHttpRequestQueue(context, new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(new CookieManager(null, CookiePolicy.ACCEPT_ALL))).build());
    }

    @After
    public void tearDown() {
        queue.stop();
        TestStation.stop();
    }

    /**
     * The format resource takes the API domain as its single argument.
     */
    private String url(int format) {
        return context.getString(format, context.getString(R.string.api_domain));
    }

    /** Sends the request and returns what reached either listener. */
    private <T> Object send(Request<T> request) throws InterruptedException {
        queue.add(request);
        await(() -> result.get() != null);
        return result.getAndSet(null);
    }

    private final AtomicReference<Object> result = new AtomicReference<>();

    @Test
    public void configComesFromTheCacheWhenTheServerIsGone() throws Exception {
        // This first fetch also fills the queue's cache, which the offline request below falls
        // back on.
        AppConfig config = (AppConfig) send(new AppConfig.AppConfigRequest(url(R.string.api_main_settings_format), result::set, result::set));
        assertEquals("KAZG 1440 AM", config.getStationName());
        assertEquals(base + "/live.pls", config.getStream());
        assertEquals(2, config.getPodcasts().size());

        TestStation.stop();
        // With the server gone, the same request fails. The error carries NoConnectionError as its
        // cause and the config parsed from the cache as `response`.
        VolleyErrorWithCachedResponse offline = (VolleyErrorWithCachedResponse) send(
                new AppConfig.AppConfigRequest(url(R.string.api_main_settings_format), result::set, result::set));
        assertTrue(offline.getCause() instanceof NoConnectionError);
        assertEquals("KAZG 1440 AM", ((AppConfig) offline.response).getStationName());
    }

    @Test
    public void feedGivesEpisodesWithTheirAttributesApartFromTheChannel() throws Exception {
        Podcast podcast = (Podcast) send(new Podcast.PodcastRequest(base + "/feeds/morning-show.xml", result::set, result::set));
        assertEquals("The Morning Show", podcast.getTitle());
        assertEquals(base + "/images/morning-show.png", podcast.getImage());
        // Seven episodes, newest first; index 0 is episode 7.
        assertEquals(7, podcast.getEpisodes().size());
        Podcast.Episode newest = podcast.getEpisode(0);
        assertEquals("The Morning Show, episode 7", newest.getTitle());
        assertEquals("Sun, 8 Nov 2026 07:00:00 GMT", newest.getPubDate());
        // The description keeps its HTML markup rather than being reduced to text.
        assertTrue(newest.getDescription().startsWith("<p>Episode 7 of <b>The Morning Show</b>: the mayor"));
        assertEquals(base + "/media/morning-show-7.mp3?seconds=120", newest.getEnclosure());
        // An episode without its own image reports null rather than the channel image. Episode 1
        // has its own image.
        assertNull("no image of its own", newest.getImage());
        assertEquals(base + "/images/episode.png", podcast.getEpisode(1).getImage());
    }

    @Test
    public void aTimelineLikeCountNeverGoesBelowZero() throws Exception {
        @SuppressWarnings("unchecked")
        TimelineSong song = ((List<TimelineSong>) send(new TimelineSong.TimelineSongRequest(url(R.string.api_timeline_format),
                result::set, result::set))).get(0);
        assertEquals(0, song.getLikes());
        // Traced: likes start at 0, removeLike leaves 0 rather than -1, and addLike then returns
        // 1.
        song.removeLike();
        assertEquals(1, song.addLike());
    }

    @Test
    public void jsonIsReadAsUtf8WhenTheReplyNamesNoCharset() throws Exception {
        // Restarts the server with the station name in config.json swapped for one with non-ASCII
        // characters. The reply names no charset, so reading it as UTF-8 is what keeps the name
        // intact.
        TestStation.restartWith("config.json", "\"KAZG 1440 AM\"", "\"KAZG 1440 AM – Fénix\"");
        AppConfig config = (AppConfig) send(new AppConfig.AppConfigRequest(url(R.string.api_main_settings_format), result::set, result::set));
        assertEquals("KAZG 1440 AM – Fénix", config.getStationName());
        // The registration reply echoes the first name. A non-ASCII name coming back unchanged
        // shows the reply body was decoded as UTF-8 too.
        User registered = (User) send(new UserRegistrationRequest(url(R.string.api_user_register_format),
                "Zoë", "Núñez", "zoe@example.com", "secret", null, null, null, null, "85004", "01/02/1990",
                Collections.<AppConfig.OptInBox>emptyList(), null, result::set, result::set));
        assertEquals("Zoë", registered.getFirstName());

        // The same check on the timeline list: each title gains a leading non-ASCII mark.
        TestStation.restartWith("songs.json", "\"title\": \"", "\"title\": \"¡");
        @SuppressWarnings("unchecked")
        List<TimelineSong> songs = (List<TimelineSong>) send(new TimelineSong.TimelineSongRequest(url(R.string.api_timeline_format),
                result::set, result::set));
        assertTrue(songs.get(0).getTitle(), songs.get(0).getTitle().startsWith("¡"));
    }

    @Test
    public void missingDatesAndCoordinatesFallBack() throws Exception {
        // With a null date, the notification falls back to a non-null date, and its expiry falls
        // back to an empty string.
        Notification audio = Notification.forAudioPushNotification(0, null, "Listen", base + "/media/interview.mp3");
        assertNotNull(audio.getDate());
        assertEquals("", audio.getExpire());
        assertNotNull(new User().getJoinedDate());

        // Two swaps: one removes a reward's expiration field and the other removes its latitude,
        // so both must fall back when parsed.
        TestStation.restartWith("rewards.json", "\"expiration\": \"2026-12-31T23:59:00-0700\",\n   \"geolocation\"", "\n   \"geolocation\"",
                "\"geolocation_lat\": \"33.4500\", ", "");
        @SuppressWarnings("unchecked")
        List<Reward> rewards = (List<Reward>) send(new Reward.RewardListRequest(url(R.string.api_rewards_format), result::set, result::set));
        Reward studio = rewards.stream().filter(reward -> "Visit the studio".equals(reward.getTitle())).findFirst().get();
        assertNotNull(studio.getExpirationDate());
        // The missing latitude becomes exactly 0, with a delta of 0.
        assertEquals(0, studio.getLocations().get(0).getLocation().latitude, 0);
    }

    @Test
    public void replyThatIsNotJsonIsAParseError() throws Exception {
        // An HTML page fed to a JSON request must fail as a ParseError, not succeed or fail with a
        // different error.
        Object error = send(new User.UserLogoutRequest(base + "/pages/help.html", result::set, result::set));
        assertTrue(error instanceof ParseError);
    }

    @Test
    public void registeredUserLogsInWithTheRightPasswordOnly() throws Exception {
        User registered = (User) send(new UserRegistrationRequest(url(R.string.api_user_register_format),
                "Ann", "Lee", "ann@example.com", "secret", null, null, null, null, "85004", "01/02/1990",
                Collections.<AppConfig.OptInBox>emptyList(), null, result::set, result::set));
        assertEquals("Ann", registered.getFirstName());

        // A wrong password arrives as a HubbardVolleyError whose message is the server's text.
        VolleyError wrong = (VolleyError) send(new UserLoginRequest(url(R.string.api_user_login_format),
                "ann@example.com", "guess", null, result::set, result::set));
        assertTrue(wrong instanceof HubbardVolleyError);
        assertEquals("The email address or password is not right.", wrong.getMessage());

        User user = (User) send(new UserLoginRequest(url(R.string.api_user_login_format),
                "ann@example.com", "secret", null, result::set, result::set));
        assertEquals("ann@example.com", user.getEmail());
        // Logging in returns the same id the registration issued, so both requests reach one
        // account.
        assertEquals(registered.getId(), user.getId());
    }
}
