/*
 * Runs MediaService directly, booted through Host on a freshly restarted test server each test.
 * The tests send commands, let the services run and then wait on the service's own state, or on
 * the live stream's playlist in SongManager, for the on-air title. The cases cover live playlist
 * resolution, title updates from a now-playing feed named by stream metadata, and a play queue
 * that advances when an episode ends.
 */
package com.quavaren.media;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.quavaren.Host;
import com.quavaren.TestStation;
import com.quavaren.media.queue.PlayQueue;
import com.quavaren.media.queue.QueueItem;
import com.quavaren.media.queue.SimpleQueueItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {
    private Application app;
    private String base;
    private MediaService service;

    @Before
    public void setUp() throws Exception {
        base = TestStation.restart().getBase();
        app = RuntimeEnvironment.getApplication();
        // Host.boot hands back the service instance that the commands below reach, so its state
        // can be read directly.
        service = Host.boot();
    }

    @After
    public void tearDown() {
        TestStation.stop();
    }

    @Test
    public void liveStreamFromAPlaylistPutsTheTitleOnAirInTheSongManager() throws Exception {
        new MediaService.PlayStreamCommandBuilder(app, Uri.parse(base + "/live.pls"), "KAZG").execute();
        Host.runServices();

        await(() -> {
            List<Song> playlist = SongManager.getInstance(app).getPlaylist(MediaService.LIVE_STREAM_ID);
            // The title on air comes from the server, not from the "KAZG" label passed with the
            // command.
            return !playlist.isEmpty() && playlist.get(0).getTitle().equals("The Dry Creek Band - Desert Highway");
        });
        assertEquals(MediaService.StreamType.LIVE_STREAM, service.getStreamType());
        assertEquals(base + "/live.pls", service.getOriginalStreamUrl());
        await(() -> service.isPlaying() && !service.isBuffering());
        // A live stream reports 0 as its duration.
        assertEquals("a stream has no duration", 0, service.getDuration());
    }

    @Test
    public void live365IsAskedOnlyWhileTheStreamNamesIt() throws Exception {
        new MediaService.PlayStreamCommandBuilder(app, Uri.parse(base + "/live.pls"), "KAZG").execute();
        Host.runServices();
        await(() -> onAir() != null && service.isPlaying());
        // The stand-in's Live365 metadata names the song on air, Desert Highway.
        service.onMetadataReceived("Rosa Vega - Monsoon Season", Collections.emptyMap());
        // Metadata with an empty title and a StreamUrl entry makes the service fetch that
        // now-playing document and take its title.
        service.onMetadataReceived("", Collections.singletonMap("StreamUrl", base + "/live365/nowplaying.xml"));
        await(() -> onAir().equals("The Dry Creek Band - Desert Highway"));

        service.onMetadataReceived("Rosa Vega - Monsoon Season", Collections.emptyMap());
        // Metadata now names no StreamUrl. Idling past 31 s gives any scheduled re-check its
        // chance, the sleep lets a fetch on another thread finish, and the last idle delivers it.
        // The plain title still being on air shows no fetch replaced it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rosa Vega - Monsoon Season", onAir());
    }

    /**
     * Title at the head of the live playlist, or null while the playlist is empty.
     */
    private String onAir() {
        List<Song> playlist = SongManager.getInstance(app).getPlaylist(MediaService.LIVE_STREAM_ID);
        return playlist.isEmpty() ? null : playlist.get(0).getTitle();
    }

    @Test
    public void queueMovesOnToTheNextEpisodeWhenOneEnds() throws Exception {
        String first = base + "/media/first.mp3?seconds=1";
        String second = base + "/media/second.mp3?seconds=2";
        List<QueueItem> items = Arrays.asList(new SimpleQueueItem(first, null, "First", null),
                new SimpleQueueItem(second, null, "Second", null));
        // Starts at index 0. The queue is filled and autoplay is turned on before playQueue is
        // called, so the end of the first item can move on.
        PlayQueue.getInstance().setItems(0, items);
        MediaService.queueAutoplayOn(app);
        MediaService.playQueue(app);
        Host.runServices();

        await(() -> service.isPlaying() && !service.isBuffering());
        assertEquals(first, service.getOriginalRemoteStreamUrl());
        // 1016 ms is the measured length of the 1 s file. Idling 1100 ms passes its end.
        assertEquals(1016, service.getDuration());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        await(() -> second.equals(service.getOriginalStreamUrl()) && service.isPlaying() && !service.isBuffering());
        assertEquals(2006, service.getDuration());
        // Moving on to the next item must not leave the service flagged as completed.
        assertFalse(service.wasCompleted());
    }
}
