/*
 * Checks that the mini player bar shows the playing episode once its podcast screen is left.
 * Tapping the bar reopens that podcast, and the bar's first child then stops showing.
 */
package com.quavaren.hubbard.podcastplayer;

import static com.quavaren.TestStation.await;

import android.view.ViewGroup;

import com.quavaren.App;
import com.quavaren.AppTest;
import com.quavaren.Host;
import com.quavaren.hubbard.MainActivity;
import com.quavaren.hubbard.R;

import org.junit.Test;

public class MiniPlayerTest extends AppTest {

    @Test
    public void barShowsThePlayingEpisodeOutsideItsPodcastAndOpensIt() throws Exception {
        MainActivity activity = App.launch();
        App.nav(activity, "The Morning Show");
        App.tap(activity.findViewById(R.id.list_podcast), activity.getString(R.string.play));
        Host.runServices();
        await(() -> mediaService.isPlaying() && !mediaService.isBuffering());

        // Leaving the podcast screen while playing is what makes the bar appear with the episode's
        // title.
        activity.onBackPressed();
        ViewGroup bar = activity.findViewById(R.id.container_podcast_player);
        App.tap(bar, "The Morning Show, episode 7");
        await(() -> activity.findViewById(R.id.list_podcast) != null && !bar.getChildAt(0).isShown());
    }
}
