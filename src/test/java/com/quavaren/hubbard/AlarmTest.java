/*
 * Drives the wake-up alarm screen through the app's UI, then fires the scheduled alarm by hand
 * through Robolectric's AlarmManager shadow and checks what the media service plays. setAlarm
 * picks a time two minutes ahead, ticks all seven weekdays and switches the alarm on, so both
 * tests can rely on exactly that alarm being scheduled. After the alarm fires, Host.runServices
 * must run before playback is awaited, because firing only queues the service start. The second
 * test restarts the station with the AAC source entry cut from its config, so the other stream is
 * the one that plays.
 */
package com.quavaren.hubbard;

import static com.quavaren.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TimePicker;

import com.quavaren.App;
import com.quavaren.AppTest;
import com.quavaren.Host;
import com.quavaren.TestStation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class AlarmTest extends AppTest {

    @Test
    public void theAlarmWakesWithTheLiveStreamAndIsSetAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = App.launch();
        Calendar wake = setAlarm(activity);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The system takes a one-time alarm off its list as it fires it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(wake.getTimeInMillis(), alarm.getTriggerAtMs());
        // Sending the alarm's PendingIntent does what the system does when the alarm fires;
        // nothing plays until the queued service is run on the next line.
        alarm.operation.send();
        Host.runServices();
        await(() -> mediaService.isPlaying() && !mediaService.isBuffering());
        assertEquals(base + "/live-aac.m3u", mediaService.getOriginalStreamUrl());
        // Fired ahead of its time, it is set again for the same time, as that is still to come.
        assertEquals(wake.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Firing the alarm also started an activity and took a wake lock; handing that intent to
        // the running activity as a new intent and draining the main looper must release the lock.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        activity.onNewIntent(opened);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aStationWithoutAnAacStreamWakesWithItsStream() throws Exception {
        // Replacing the AAC source line with nothing removes that key from the served config,
        // leaving the station with only its other stream.
        TestStation.restartWith("config.json", "\"hll-audio-stream-source-aac\": \"{base}/live-aac.m3u\",", "");
        setAlarm(App.launch());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Host.runServices();
        await(() -> mediaService.isPlaying() && !mediaService.isBuffering());
        assertEquals(base + "/live.pls", mediaService.getOriginalStreamUrl());
    }

    /** Sets the alarm on its screen for every day, two minutes from now, and returns that time. */
    @SuppressWarnings("deprecation")
    private static Calendar setAlarm(MainActivity activity) throws InterruptedException {
        App.nav(activity, "Wake-up alarm");
        View screen = activity.getWindow().getDecorView();
        // Seconds and milliseconds are zeroed because the picker holds only hour and minute; at
        // 09:58:41.300 the alarm becomes 10:00:00.000, which the first test compares exactly with
        // the trigger time.
        Calendar wake = Calendar.getInstance();
        wake.add(Calendar.MINUTE, 2);
        wake.set(Calendar.SECOND, 0);
        wake.set(Calendar.MILLISECOND, 0);
        TimePicker time = activity.findViewById(R.id.picker_alarm_time);
        time.setCurrentHour(wake.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(wake.get(Calendar.MINUTE));
        // getShortWeekdays is indexed like Calendar.SUNDAY through Calendar.SATURDAY, 1 to 7, with
        // index 0 unused, so this taps every day's label as the current locale writes it.
        for (int day = 1; day <= 7; day++) {
            App.tap(screen, new DateFormatSymbols().getShortWeekdays()[day]);
        }
        App.tap(screen, "Alarm on");
        return wake;
    }
}
