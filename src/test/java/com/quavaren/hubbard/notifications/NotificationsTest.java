/*
 * Exercises the notifications list on the main screen. Marking all read is stored on the device,
 * and a fresh NotificationTracker reads that state back. The list adapter's video player is
 * released when the list is left for another screen. A notification's audio plays in the alert
 * player, logs its completion to analytics and stops when its bar is swiped away. Fragment changes
 * and timed events only happen once the main looper is idled, which the tests do explicitly.
 */
package com.quavaren.hubbard.notifications;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.gms.analytics.Tracker;
import com.quavaren.App;
import com.quavaren.AppTest;
import com.quavaren.Host;
import com.quavaren.hubbard.MainActivity;
import com.quavaren.hubbard.R;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;

public class NotificationsTest extends AppTest {

    @Test
    public void markAllReadClearsTheUnreadCountOnThisDevice() throws Exception {
        MainActivity activity = App.launch();
        // The label includes the unread count, 4.
        App.nav(activity, activity.getString(R.string.main_nav_notifications_format, 4));
        View list = activity.findViewById(R.id.list_notifications);
        // Waits for the list to load from the server before marking anything read.
        await(() -> App.find(list, "Road closures on Main Street this weekend.") != null);

        App.tap(activity.findViewById(R.id.container_main), activity.getString(R.string.notifications_mark_all_read));
        // New trackers, not the activity, answer here, so the seen and viewed flags must have been
        // saved rather than kept in memory.
        assertTrue(new NotificationTracker(activity).isSeen(12));
        assertTrue(new NotificationTracker(activity).isViewed(14));
        activity.onBackPressed();
        // After marking all read the nav label has no count. Finding it by the plain label shows
        // the count is gone.
        App.nav(activity, activity.getString(R.string.main_nav_notifications));
    }

    @Test
    public void theVideoPlayerOfAListLeftForAnotherScreenIsReleased() throws Exception {
        MainActivity activity = App.launch();
        App.nav(activity, activity.getString(R.string.main_nav_notifications_format, 4));
        RecyclerView list = activity.findViewById(R.id.list_notifications);
        App.tap(list, "Backstage at the fall festival.");
        // The adapter's player is private and is read by reflection, so renaming that field breaks
        // this test.
        Field player = NotificationsAdapter.class.getDeclaredField("_exoPlayer");
        player.setAccessible(true);
        Player video = (Player) player.get(list.getAdapter());
        assertNotNull(video);

        // Opening settings replaces the list screen. Idling the main looper lets that fragment
        // change, and the one after back, actually run.
        activity.findViewById(R.id.button_notifications_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.list_notifications));
        // The list is shown again, but the player held before is idle, so leaving the screen
        // released it rather than keeping it playing.
        assertEquals(Player.STATE_IDLE, video.getPlaybackState());
    }

    @Test
    public void listenPlaysTheAudioOfANotificationInTheAlertPlayer() throws Exception {
        MainActivity activity = App.launch();
        App.nav(activity, activity.getString(R.string.main_nav_notifications_format, 4));
        View list = activity.findViewById(R.id.list_notifications);
        App.tap(list, "Hear this morning's interview with the mayor.");
        App.tap(list, activity.getString(R.string.notifications_listen));
        Host.runServices();

        await(() -> mediaService.isPlaying() && !mediaService.isBuffering());
        // startsWith is used because the played URL may carry extra query text after the file
        // name.
        assertTrue(mediaService.getOriginalRemoteStreamUrl().startsWith(base + "/media/interview.mp3"));
        View alertPlayer = activity.findViewById(R.id.container_alert_player);
        await(() -> App.find(alertPlayer, "Hear this morning's interview with the mayor.") != null);
        assertNotNull(App.find(alertPlayer, "KAZG 1440 AM audio alert"));

        // Played to its end, the alert logs that; played again, a swipe closes the bar and stops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Tracker tracker = App.tracker(activity);
        // The completion shows up as a hit whose event action "&ea" is "complete".
        await(() -> tracker.getHits().stream().anyMatch(hit -> "complete".equals(hit.get("&ea"))));
        activity.findViewById(R.id.button_alert_player).performClick();
        Host.runServices();
        await(() -> mediaService.isPlaying() && !mediaService.isBuffering());
        View bar = ((ViewGroup) alertPlayer).getChildAt(0);
        // The swipe hides the bar after its animation, which the 1 s idle lets finish. Running
        // services afterwards lets the stop reach the player.
        App.swipe(activity, bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, bar.getVisibility());
        Host.runServices();
        assertFalse(mediaService.isPlaying());
    }
}
