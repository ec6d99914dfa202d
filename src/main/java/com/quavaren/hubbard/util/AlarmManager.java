package com.quavaren.hubbard.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.SparseBooleanArray;

import com.quavaren.hubbard.AlarmReceiver;
import com.quavaren.hubbard.data.AlarmAudio;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one wake-up alarm in SharedPreferences and schedules it with the platform AlarmManager,
 * written fully qualified because this class has the same name.
 */
public class AlarmManager {

    /**
     * Example: hour 7, minute 5 and "am" give "7:05 am".
     */
    private static final String TIME_FORMAT = "%1$d:%2$02d %3$s";
    private static final String TIME_STRING_AM = "am";
    private static final String TIME_STRING_PM = "pm";

    private static final int DEFAULT_HOURS = 6;
    private static final int DEFAULT_MINUTES = 0;

    private static final String PREFS_NAME = "alarmprefs";
    private static final String PREFS_ALARM_ON = "on";
    private static final String PREFS_HOURS = "hours";
    private static final String PREFS_MINUTES = "minutes";
    private static final String PREFS_SOUND = "sound";

    private final android.app.AlarmManager _alarmManager;

    private final SharedPreferences _sharedPreferences;

    private boolean _isAlarmOn = false;
    private int _alarmHour;
    private int _alarmMinutes;
    private AlarmAudio _sound;

    private SparseBooleanArray _alarmActiveDays;
    private PendingIntent _alarmIntent;

    public AlarmManager(Context context) {
        _alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        _sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        _isAlarmOn = _sharedPreferences.getBoolean(PREFS_ALARM_ON, false);

        _alarmHour = _sharedPreferences.getInt(PREFS_HOURS, DEFAULT_HOURS);
        _alarmMinutes = _sharedPreferences.getInt(PREFS_MINUTES, DEFAULT_MINUTES);
        // If the stored sound does not parse, the entry is removed and _sound stays null, and
        // setAlarmEnabled then keeps _isAlarmOn false.
        try {
            //noinspection ConstantConditions
            _sound = new AlarmAudio(new JSONObject(_sharedPreferences.getString(PREFS_SOUND, "")));
        } catch (JSONException e) {
            _sharedPreferences.edit().remove(PREFS_SOUND).apply();
        }

        // Initialize active days to last saved state
        _alarmActiveDays = new SparseBooleanArray(7);
        // Days are stored under keys d0 to d6, with 0 for Sunday as in getNextAlarm.
        for (int i = 0; i < 7; i++) {
            _alarmActiveDays.put(i, _sharedPreferences.getBoolean("d" + i, false));
        }

        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so rescheduling replaces the earlier alarm and cancel removes it.
        _alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public AlarmAudio getSound() {
        return _sound;
    }

    /**
     * _sound changes even if serialization fails; in that case the stored value keeps its previous
     * content.
     */
    public void setSound(AlarmAudio sound) {
        _sound = sound;
        try {
            //noinspection ConstantConditions
            _sharedPreferences.edit().putString(PREFS_SOUND, sound.toJson().toString()).apply();
        } catch (JSONException e) {
            // Ignore
        }
    }

    public int getAlarmHour() {
        return _alarmHour;
    }

    public int getAlarmMinutes() {
        return _alarmMinutes;
    }

    /**
     * Should be called after the alarm fires to set it again for the next active day.
     */
    public void updateAfterAlarm() {
        // Set the next alarm for the following active day
        boolean hasActiveDays = false;
        // One active day is enough to keep the alarm running.
        for (int i = 0; i < 7; i++) {
            if (_alarmActiveDays.get(i)) {
                hasActiveDays = true;
                break;
            }
        }

        // If there are active days, reactivate the alarm for the next one
        // else turn off the alarm
        if (hasActiveDays) {
            // The next time is recomputed from now. Because the current minute counts as passed,
            // calling this during the firing minute moves on to the next active day.
            setAlarmEnabled(true);
        } else {
            setAlarmEnabled(false);
        }
    }

    public String getAlarmTimeString() {
        // 24-hour to 12-hour: 0 gives 12 am, 12 gives 12 pm, 13 to 23 give 1 to 11 pm. Example:
        // 18:30 gives "6:30 pm".
        if (_alarmHour == 0) {
            return String.format(Locale.US, TIME_FORMAT, 12, _alarmMinutes, TIME_STRING_AM);
        } else if (_alarmHour == 12) {
            return String.format(Locale.US, TIME_FORMAT, 12, _alarmMinutes, TIME_STRING_PM);
        } else if (_alarmHour > 12) {
            return String.format(Locale.US, TIME_FORMAT, _alarmHour - 12, _alarmMinutes, TIME_STRING_PM);
        } else {
            return String.format(Locale.US, TIME_FORMAT, _alarmHour, _alarmMinutes, TIME_STRING_AM);
        }
    }

    public boolean isBeforeAlarmTime() {
        Calendar now = Calendar.getInstance();
        int nowHour = now.get(Calendar.HOUR_OF_DAY);
        int nowMinute = now.get(Calendar.MINUTE);

        // Compares only hour and minute of today; the same minute counts as not before.
        return _alarmHour > nowHour || (_alarmHour == nowHour && _alarmMinutes > nowMinute);
    }

    public boolean isAlarmEnabled() {
        return _isAlarmOn;
    }

    public void setAlarmEnabled(boolean on) {
        // The reported state also needs a sound, while the preference and the system alarm below
        // follow the argument alone.
        _isAlarmOn = on && _sound != null;
        if (on) {
            _sharedPreferences.edit().putBoolean(PREFS_ALARM_ON, true).apply();
            // From API 19, alarms set with set() may be delivered late in a batch, so setExact
            // keeps the exact time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                _alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, getNextAlarmTime(), _alarmIntent);
            } else {
                //noinspection deprecation
                _alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, getNextAlarmTime(), _alarmIntent);
            }
        } else {
            _sharedPreferences.edit().putBoolean(PREFS_ALARM_ON, false).apply();
            _alarmManager.cancel(_alarmIntent);
        }
    }

    public boolean isAlarmActiveOnDay(int day) {
        return _alarmActiveDays.get(day, false);
    }

    /**
     * Days missing from the list become inactive; values outside 0 to 6 have no effect.
     */
    public void setAlarmActiveDays(List<Integer> days) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        for (int i = 0; i < 7; i++) {
            boolean isActive = days.contains(i);
            _alarmActiveDays.put(i, isActive);
            editor.putBoolean("d" + i, isActive);
        }
        editor.apply();

        // If the alarm is currently set resubmit with new active days
        if (_isAlarmOn) {
            setAlarmEnabled(true);
        }
    }

    /**
     * Days absent from the array read as false.
     */
    public void setAlarmActiveDays(SparseBooleanArray days) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        for (int i = 0; i < 7; i++) {
            _alarmActiveDays.put(i, days.get(i));
            editor.putBoolean("d" + i, days.get(i));
        }
        editor.apply();

        // If the alarm is currently set resubmit with new active days
        if (_isAlarmOn) {
            setAlarmEnabled(true);
        }
    }

    /**
     * hours is expected as 0 to 23, as getAlarmTimeString and Calendar.HOUR_OF_DAY use it. Neither
     * value is checked here.
     */
    public void setAlarmTime(int hours, int minutes) {
        _alarmHour = hours;
        _alarmMinutes = minutes;
        _sharedPreferences.edit().putInt(PREFS_HOURS, hours).putInt(PREFS_MINUTES, minutes).apply();

        // If the alarm is currently set resubmit with new time
        if (_isAlarmOn) {
            setAlarmEnabled(true);
        }
    }

    /**
     * 0-indexed Sunday through Saturday to match SparseBooleanArray above
     * <p>
     * Current day could be active but with an earlier time if current time is later than alarm time
     */
    public Calendar getNextAlarm() {
        // Seconds and milliseconds are zeroed so the alarm fires at the start of its minute.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.MILLISECOND, 0);
        day.set(Calendar.SECOND, 0);

        // DAY_OF_WEEK runs from 1 for Sunday to 7, shifted here to 0 to 6.
        int currentDay = day.get(Calendar.DAY_OF_WEEK) - 1;
        int currentHours = day.get(Calendar.HOUR_OF_DAY);
        int currentMinutes = day.get(Calendar.MINUTE);

        boolean isFound = false;
        int dayOffset = 0;

        // Test days from current day to end
        for (int i = currentDay; i < 7; i++) {
            if (_alarmActiveDays.get(i)) {

                // If this is current day and alarm time has already passed do not include
                // otherwise it is the next active day
                if (i != currentDay || (_alarmHour > currentHours || (_alarmHour == currentHours && _alarmMinutes > currentMinutes))) {
                    isFound = true;
                    dayOffset = i - currentDay;
                    break;
                }
            }
        }

        // If no days found test from start to current day
        if (!isFound) {
            // Includes today, so if only today is active and its time has passed the offset is 7.
            // Example: today 3 with only day 1 active gives 7 + 1 - 3 = 5.
            for (int i = 0; i <= currentDay; i++) {
                if (_alarmActiveDays.get(i)) {
                    dayOffset = 7 + i - currentDay;
                    break;
                }
            }
        }
        // With no active days the offset stays 0, giving today or, after the check below,
        // tomorrow.
        day.add(Calendar.DATE, dayOffset);
        day.set(Calendar.HOUR_OF_DAY, _alarmHour);
        day.set(Calendar.MINUTE, _alarmMinutes);

        // If still on current day, and alarm time has passed, schedule for the next day
        if ((dayOffset == 0) && (_alarmHour < currentHours || (_alarmHour == currentHours && _alarmMinutes <= currentMinutes))) {
            day.add(Calendar.DATE, 1);
        }
        return day;
    }

    private long getNextAlarmTime() {
        return getNextAlarm().getTimeInMillis();
    }
}
