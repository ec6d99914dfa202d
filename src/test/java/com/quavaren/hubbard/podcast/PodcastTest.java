/*
 * Drives a podcast screen against the test server's feed. The screen loads the episode list, plays
 * the newest episode through the media service and skips it ahead. The second case edits the
 * served feed to drop one date and checks that the episode is still listed.
 */
package com.quavaren.hubbard.podcast;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.App;
import com.quavaren.AppTest;
import com.quavaren.Host;
import com.quavaren.TestStation;
import com.quavaren.hubbard.MainActivity;
import com.quavaren.hubbard.R;

import org.junit.Test;

public class PodcastTest extends AppTest {

    @Test
    public void episodePlaysFromThePodcastScreenAndSkipsAhead() throws Exception {
        MainActivity activity = App.launch();
        App.nav(activity, "The Morning Show");
        RecyclerView list = activity.findViewById(R.id.list_podcast);
        // Episode 6 appearing shows the whole list has loaded, not just its first row.
        await(() -> App.find(list, "The Morning Show, episode 6") != null);

        // The first Play button in the list belongs to the newest episode, episode 7.
        App.tap(list, activity.getString(R.string.play));
        Host.runServices();
        await(() -> mediaService.isPlaying() && !mediaService.isBuffering());
        assertEquals(base + "/media/morning-show-7.mp3?seconds=120", mediaService.getOriginalRemoteStreamUrl());
        // 119731 ms is the duration the player measures for the 120 s file, a little under 120000.
        assertEquals(119731, mediaService.getDuration());

        App.tap(list, activity.getString(R.string.podcast_skip_ahead));
        int position = mediaService.getCurrentPosition();
        // Skip ahead adds 30 s. The upper bound leaves up to 1 s for playback moving on between
        // the tap and the read.
        assertTrue("30 s ahead: " + position, position >= 30000 && position < 31000);
        // The ad banner's label shows an ad unit was loaded into the list.
        assertNotNull("the banner of the stand-in ads", App.find(list, "Ad /1234/kazg_app"));
        assertTrue(list.findViewById(R.id.button_podcast_player_item_play).isSelected());
    }

    @Test
    public void anEpisodeWithoutADateIsListed() throws Exception {
        // Removes episode 7's pubDate from the served feed. The episode must still appear, so a
        // missing date must not drop it from the list.
        TestStation.restartWith("feeds/morning-show.xml", "<pubDate>Sun, 8 Nov 2026 07:00:00 GMT</pubDate>", "");
        MainActivity activity = App.launch();
        App.nav(activity, "The Morning Show");
        RecyclerView list = activity.findViewById(R.id.list_podcast);
        await(() -> App.find(list, "The Morning Show, episode 7") != null);
    }
}
