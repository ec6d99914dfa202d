/*
 * Checks how the promo pager interacts with the live stream. Promos show at launch, the stream is
 * started from the first listen row, and moving to the next promo, a video with sound, must lower
 * the player's volume until the video ends and the last promo closes, after which full volume
 * returns. A second launch must not show promos already seen. The volume is read by reflection
 * from MediaService's private _player field, so renaming or retyping that field breaks this test.
 */
package com.quavaren.hubbard;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.quavaren.App;
import com.quavaren.AppTest;
import com.quavaren.Host;
import com.quavaren.media.MediaService;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;

public class PromoTest extends AppTest {

    @Test
    public void unseenPromosShowOnceAndAVideoWithSoundLowersTheStream() throws Exception {
        MainActivity activity = App.launchWithPromos();
        View promos = activity.findViewById(R.id.pager_promo);
        App.tap(promos, "Summer concert series");
        ((RecyclerView) activity.findViewById(R.id.list_listen)).getChildAt(0).performClick();
        Host.runServices();
        await(() -> mediaService.isPlaying() && !mediaService.isBuffering());

        App.tap(promos, activity.getString(R.string.promo_next));
        await(() -> volume() < 1f);
        // The two-second video plays to its end, and the last promo closes.
        await(() -> {
            // Each poll advances the main looper's clock by one second, so the two-second video
            // reaches its end without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !promos.isShown();
        });
        // The delta is 0, so the volume must be back at exactly 1.
        assertEquals(1f, volume(), 0);

        MainActivity again = App.launchWithPromos();
        assertFalse(again.findViewById(R.id.pager_promo).isShown());
    }

    /** The live stream's volume, which MediaService keeps in its player. */
    private float volume() {
        try {
            Field player = MediaService.class.getDeclaredField("_player");
            player.setAccessible(true);
            return ((SimpleExoPlayer) player.get(mediaService)).getVolume();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
