/*
 * Plays the car host against the media browser service. Browsing goes through a real
 * MediaBrowserCompat connection, and commands go straight to the session's binder callback under
 * the car's package name. The `browse` helper connects lazily on its first call and keeps that
 * connection for later calls, and the search case reads its session token. After each command,
 * Host.runServices has to run before the service's effect, such as playback or an error state, can
 * be observed. The last case shows that with the server unreachable, browsing answers empty lists
 * and a remembered episode id does not play.
 */
package com.quavaren.hubbard.auto;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quavaren.AppTest;
import com.quavaren.Host;
import com.quavaren.TestStation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The car host binds the browser service, browses it and sends commands to its session. */
public class AndroidAutoTest extends AppTest {
    /**
     * Package name that every session command below claims as its caller.
     */
    private static final String CAR = "com.google.android.projection.gearhead";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first browse in a test. After that it is reused, so only one connect happens
     * per test.
     */
    private MediaBrowserCompat browser;

    /**
     * Binds and connects on first use, waiting until connected. It then subscribes to the given
     * parent, or to the root when parentId is null, and blocks until onChildrenLoaded delivers a
     * list. If the service never answers, await is what gives up. An empty list is a real answer,
     * as the unreachable-server case relies on.
     */
    private List<MediaBrowserCompat.MediaItem> browse(String parentId) throws Exception {
        if (browser == null) {
            ComponentName component = new ComponentName(app, HubbardMediaBrowserService.class);
            Host.bindable(new Intent("android.media.browse.MediaBrowserService").setComponent(component));
            browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
            browser.connect();
            await(browser::isConnected);
        }
        // The callback runs on a different path from the waiting test thread. The atomic holder
        // both publishes the list and marks it arrived by becoming non-null.
        AtomicReference<List<MediaBrowserCompat.MediaItem>> children = new AtomicReference<>();
        browser.subscribe(parentId == null ? browser.getRoot() : parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> loaded) {
                children.set(loaded);
            }
        });
        await(() -> children.get() != null);
        return children.get();
    }

    /**
     * Assumes every item has a title; an item without one throws here.
     */
    private static String title(MediaBrowserCompat.MediaItem item) {
        return item.getDescription().getTitle().toString();
    }

    @Test
    public void carBrowsesTheStationAndPlaysTheLiveStream() throws Exception {
        List<MediaBrowserCompat.MediaItem> root = browse(null);
        assertEquals("Listen live", title(root.get(0)));
        assertEquals("Podcasts", title(root.get(1)));

        // Pid and uid are 0 because the call comes straight from the test. Playing the root's
        // first item, "Listen live", should start the live stream with the car query tags
        // appended.
        Host.session(mediaService).onPlayFromMediaId(CAR, 0, 0, root.get(0).getMediaId(), null);
        Host.runServices();
        await(() -> mediaService.isPlaying() && !mediaService.isBuffering());
        assertEquals(base + "/live-aac.m3u?dist=hubbard&ttag=android", mediaService.getOriginalStreamUrl());
    }

    @Test
    public void voiceSearchPlaysAnEpisodeOrSaysNothingMatches() throws Exception {
        // Root item 1 is Podcasts. Its children are podcasts, and item 1 of those is Station Talk,
        // whose children are episodes listed newest first.
        List<MediaBrowserCompat.MediaItem> podcasts = browse(browse(null).get(1).getMediaId());
        assertEquals("Station Talk", title(podcasts.get(1)));
        List<MediaBrowserCompat.MediaItem> episodes = browse(podcasts.get(1).getMediaId());
        assertEquals("Station Talk, episode 2", title(episodes.get(0)));

        ISessionCallback session = Host.session(mediaService);
        // The query is an exact episode title. Episode 1 sits after episode 2 in the list, so a
        // match is not just the first item.
        session.onPlayFromSearch(CAR, 0, 0, "Station Talk, episode 1", null);
        Host.runServices();
        await(() -> mediaService.isPlaying() && !mediaService.isBuffering());
        assertEquals(base + "/media/station-talk-1.mp3?seconds=60", mediaService.getOriginalStreamUrl());

        session.onPlayFromSearch(CAR, 0, 0, "polka hour", null);
        Host.runServices();
        // A fresh controller on the browser's session token reads the state the service published
        // after the search that matched nothing.
        PlaybackStateCompat state = new MediaControllerCompat(app, browser.getSessionToken()).getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_ERROR, state.getState());
        assertEquals("Nothing on KAZG 1440 AM matches that.", state.getErrorMessage().toString());
    }

    @Test
    public void withTheStationUnreachableTheCarGetsEmptyAnswers() throws Exception {
        // Stopping the server before the first browse means the service never fetched the config,
        // yet the root still answers with an empty list.
        TestStation.stop();
        assertEquals(0, browse(null).size());
        // A podcast and an episode from an earlier drive.
        int podcast = (base + "/feeds/station-talk.xml").hashCode();
        assertEquals(0, browse("hubbard.podcast." + podcast).size());
        Host.session(mediaService).onPlayFromMediaId(CAR, 0, 0, "hubbard.episode." + podcast + ".0", null);
        Host.runServices();
        assertFalse(mediaService.isPlaying());
    }
}
