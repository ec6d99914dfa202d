/*
 * Checks the first launch. The application is the app's own class, MainActivity has its Dagger
 * injector, and the toolbar shows the station title. Tapping the first listen row must play the
 * AAC live stream, show the track title and select that row's play button. The second test points
 * the AAC playlist at a missing file and checks that playback falls back once to the MP3 stream.
 */
package com.quavaren.hubbard;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.App;
import com.quavaren.AppTest;
import com.quavaren.Host;
import com.quavaren.TestStation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartAppTest extends AppTest {

    @Test
    public void launcherShowsTheStationAndTheListenRowPlaysTheLiveStreamWithItsTitle() throws Exception {
        MainActivity activity = App.launch();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof HubbardApplication);
        assertNotNull("injected by Dagger", activity.dispatchingAndroidInjector);
        assertEquals("KAZG 1440 AM", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar_main)).getTitle()));

        RecyclerView listen = activity.findViewById(R.id.list_listen);
        listen.getChildAt(0).performClick();
        // The click only queues the media service start, so services must run before the
        // now-playing text can change.
        Host.runServices();
        TextView nowPlaying = activity.findViewById(R.id.text_now_playing);
        await(() -> "The Dry Creek Band - Desert Highway".equals(String.valueOf(nowPlaying.getText())));
        await(() -> listen.getChildAt(0).findViewById(R.id.listenMenuItemPlayButton).isSelected());
        assertEquals(base + "/live-aac.m3u", mediaService.getOriginalStreamUrl());
    }

    @Test
    public void aFailedAacStreamIsTriedOnceMoreAsMp3() throws Exception {
        // base is taken from the restarted station so the final URL comparison uses its address.
        base = TestStation.restartWith("config.json", "{base}/live-aac.m3u", "{base}/missing-aac.m3u").getBase();
        MainActivity activity = App.launch();
        ((RecyclerView) activity.findViewById(R.id.list_listen)).getChildAt(0).performClick();
        Host.runServices();
        // The AAC stream's playlist is missing (404), and the main screen asks for the MP3 stream.
        await(() -> mediaService.getOriginalStreamUrl().endsWith("/live.pls")
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // A second run starts the service request that the main screen queued for the MP3 stream.
        Host.runServices();
        await(() -> mediaService.isPlaying() && !mediaService.isBuffering());
        assertEquals(base + "/live.pls", mediaService.getOriginalStreamUrl());
    }
}
