/*
 * Feeds audio push messages straight into the app's FCM listener service and follows the
 * notification it posts through to MainActivity. receiveAudioPush builds the message data, runs
 * the queued services so the notification is posted, takes the newest notification and returns the
 * intent saved in its content PendingIntent. Each test then opens that intent or inspects its
 * extras. Opening must play the push's audio and report the click to the station. After an earlier
 * launch has finished, the activity must show the station title and the message, and two pushes
 * must keep separate intents.
 */
package com.quavaren.hubbard;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.App;
import com.quavaren.AppTest;
import com.quavaren.Host;
import com.quavaren.TestStation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushTest extends AppTest {

    @Test
    public void openingAnAudioPushTellsTheServerAndPlaysTheAudio() throws Exception {
        Intent opened = receiveAudioPush("31", "Listen to the traffic report.");
        // Building the activity from the saved intent does what tapping the notification would do.
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        Host.runServices();
        await(() -> mediaService.isPlaying() && !mediaService.isBuffering());
        assertEquals(base + "/media/traffic.mp3?seconds=3", mediaService.getOriginalRemoteStreamUrl());
        // The click report reaches the station asynchronously, so the list is polled before its
        // first entry's type_id is compared.
        await(() -> !TestStation.server().getPushClicks().isEmpty());
        assertEquals("31", TestStation.server().getPushClicks().get(0).get("type_id").getAsString());
    }

    @Test
    public void aPushOpenedWhileTheAppLivesOnShowsTheStationAndTheMessage() throws Exception {
        // Launching and finishing first means the push is opened in a process where the app has
        // already run once.
        App.launch().finish();
        Intent opened = receiveAudioPush("31", "Listen to the traffic report.");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals("KAZG 1440 AM", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar_main)).getTitle()));
        assertEquals("Listen to the traffic report.",
                String.valueOf(((TextView) activity.findViewById(R.id.text_alert_player_message)).getText()));
    }

    @Test
    public void twoPushesEachOpenTheirOwn() throws Exception {
        Intent first = receiveAudioPush("31", "Listen to the traffic report.");
        // The second push must not overwrite the first one's intent, so the id is checked on the
        // first intent and the message on the second.
        Intent second = receiveAudioPush("32", "Listen to the weather.");
        assertEquals("31", first.getStringExtra("com.quavaren.hubbard.NOTIFICATION_ID"));
        assertEquals("Listen to the weather.", second.getStringExtra("com.quavaren.hubbard.MESSAGE"));
    }

    /** Delivers an audio push as FCM does, and returns what tapping its notification opens. */
    private Intent receiveAudioPush(String id, String message) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("name", "KAZG news");
        data.put("message", message);
        data.put("type", "alert");
        data.put("type_id", id);
        data.put("include_type", "audio");
        // The audio URL asks the station for a clip with seconds=3, the same URL the first test
        // expects the player to open.
        data.put("include_type_url", base + "/media/traffic.mp3?seconds=3");
        data.put("rich_media_type", "image");
        data.put("rich_media_type_url", base + "/images/promo.png");
        HubbardFcmListenerService fcm = (HubbardFcmListenerService) Host.service(HubbardFcmListenerService.class.getName());
        fcm.onMessageReceived(new RemoteMessage.Builder("kazg").setData(data).build());
        Host.runServices();

        Context app = RuntimeEnvironment.getApplication();
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Notifications build up as pushes arrive within a test, so the one just posted is the
        // last in the list.
        Notification notification = notifications.get(notifications.size() - 1);
        assertEquals("KAZG news", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertNotNull("the picture from the station", notification.extras.get(NotificationCompat.EXTRA_PICTURE));
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
