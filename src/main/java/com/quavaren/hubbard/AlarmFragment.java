/*
 * Binds the alarm screen's controls to an AlarmManager made for this view, reading its stored
 * values into the widgets and writing every change straight back through its setters. The alarm
 * sound is set from the current station config each time the view is made, and the host activity
 * must implement HubbardDataProvider.
 */
package com.quavaren.hubbard;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.quavaren.hubbard.data.AlarmAudio;
import com.quavaren.hubbard.data.AppConfig;
import com.quavaren.hubbard.util.AlarmManager;
import com.quavaren.media.MediaService;

import java.text.DateFormatSymbols;

/**
 * The wake-up alarm's settings: on or off, the time, the days, and the sound, which is the live
 * stream. AlarmManager keeps them and schedules the alarm.
 */
public class AlarmFragment extends Fragment {

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm, container, false);
        // The app's own AlarmManager from its util package, not android.app.AlarmManager.
        AlarmManager alarm = new AlarmManager(requireContext());

        AppConfig appConfig = ((HubbardDataProvider) requireActivity()).getAppConfig();
        if (appConfig != null) {
            // Replaces the stored sound with the live stream each time the view is made; with no
            // config the stored sound, if any, is kept.
            alarm.setSound(new AlarmAudio(MediaService.LIVE_STREAM_ID, appConfig.getStationName(),
                    appConfig.getStream(), appConfig.getAacStream(), true));
        }
        if (alarm.getSound() != null) {
            ((TextView) view.findViewById(R.id.text_alarm_sound)).setText(getString(R.string.alarm_sound_format, alarm.getSound().name));
        }

        TimePicker time = view.findViewById(R.id.picker_alarm_time);
        // These TimePicker setters are deprecated, hence the suppression on the method.
        time.setCurrentHour(alarm.getAlarmHour());
        time.setCurrentMinute(alarm.getAlarmMinutes());
        time.setOnTimeChangedListener((picker, hour, minute) -> alarm.setAlarmTime(hour, minute));

        // Sunday is day 0 here and 1 in DateFormatSymbols.
        String[] dayNames = new DateFormatSymbols().getShortWeekdays();
        // Holds all seven days, so each change passes the whole week to setAlarmActiveDays, not
        // just the day that changed.
        SparseBooleanArray activeDays = new SparseBooleanArray(7);
        ViewGroup days = view.findViewById(R.id.layout_alarm_days);
        for (int i = 0; i < 7; i++) {
            // A final copy of the loop index, so each box's listener keeps its own day.
            final int day = i;
            activeDays.put(day, alarm.isAlarmActiveOnDay(day));
            CheckBox dayBox = new CheckBox(requireContext());
            // Offset by one because index 0 of that array holds no day name.
            dayBox.setText(dayNames[day + 1]);
            dayBox.setChecked(activeDays.get(day));
            dayBox.setOnCheckedChangeListener((button, checked) -> {
                activeDays.put(day, checked);
                alarm.setAlarmActiveDays(activeDays);
            });
            days.addView(dayBox);
        }

        SwitchCompat on = view.findViewById(R.id.switch_alarm);
        on.setChecked(alarm.isAlarmEnabled());
        // Switching only changes the enabled flag; the time and days are already stored as they
        // change.
        on.setOnCheckedChangeListener((button, checked) -> alarm.setAlarmEnabled(checked));
        return view;
    }
}
