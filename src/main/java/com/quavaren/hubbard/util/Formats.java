/*
 * Turns millisecond durations into clock text for player displays.
 */
package com.quavaren.hubbard.util;

import java.util.Locale;

/**
 * Text formats shared by the players.
 */
public class Formats {
    private Formats() {}

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on: 65000 gives "1:05", 3725000 "1:02:05".
     * Negative times show as 0:00.
     */
    public static String formatTime(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        long hours = seconds / 3600;
        // For 3725000 ms, seconds is 3725, hours is 1, minutes is 62 % 60 = 2, and the next line
        // leaves seconds at 5.
        long minutes = (seconds / 60) % 60;
        seconds %= 60;
        // Locale.US keeps the digits ASCII whatever the device language is.
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
