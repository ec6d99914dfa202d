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

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class AlarmTest extends AppTest {

    @SuppressWarnings("deprecation")
    @Test
    public void theAlarmWakesWithTheLiveStreamAndIsSetAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = App.launch();
        App.nav(activity, "Wake-up alarm");
        View screen = activity.getWindow().getDecorView();
        Calendar wake = Calendar.getInstance();
        wake.add(Calendar.MINUTE, 2);
        wake.set(Calendar.SECOND, 0);
        wake.set(Calendar.MILLISECOND, 0);
        TimePicker time = activity.findViewById(R.id.picker_alarm_time);
        time.setCurrentHour(wake.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(wake.get(Calendar.MINUTE));
        for (int day = 1; day <= 7; day++) {
            App.tap(screen, new DateFormatSymbols().getShortWeekdays()[day]);
        }
        App.tap(screen, "Alarm on");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The system takes a one-time alarm off its list as it fires it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(wake.getTimeInMillis(), alarm.getTriggerAtMs());
        alarm.operation.send();
        Host.runServices();
        await(() -> mediaService.isPlaying() && !mediaService.isBuffering());
        assertEquals(base + "/live-aac.m3u", mediaService.getOriginalStreamUrl());
        // Fired ahead of its time, it is set again for the same time, as that is still to come.
        assertEquals(wake.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        activity.onNewIntent(opened);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
