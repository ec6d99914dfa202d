package com.quavaren.hubbard.util;

import java.util.Calendar;

/**
 * Counts days between calendar instances, ignoring time.
 */
public class DayCounter {
    private DayCounter() {
        throw new RuntimeException("No instances.");
    }

    /**
     * Returns second minus first in calendar days, ignoring time of day, and is negative when
     * second is earlier. Both arguments are cloned, so neither is changed. Example: the last day
     * of one year to the first of the next gives 1.
     */
    public static int between(Calendar first, Calendar second) {
        Calendar firstCal = (Calendar)first.clone();
        Calendar secondCal = (Calendar)second.clone();
        int firstYear = firstCal.get(Calendar.YEAR);
        int secondYear = secondCal.get(Calendar.YEAR);
        if (firstYear == secondYear) {
            // If the same year, just test difference in day of year
            return secondCal.get(Calendar.DAY_OF_YEAR) - firstCal.get(Calendar.DAY_OF_YEAR);
        } else if (secondYear > firstYear) {
            // If second is after first, count days for positive number
            int days = secondCal.get(Calendar.DAY_OF_YEAR);
            while (secondCal.get(Calendar.YEAR) > firstYear) {
                secondCal.add(Calendar.YEAR, -1);
                // Adds the length, 365 or 366, of each year stepped back into.
                days += secondCal.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
            return days - firstCal.get(Calendar.DAY_OF_YEAR);
        } else {
            // If first is after second, count days for negative number
            int days = firstCal.get(Calendar.DAY_OF_YEAR);
            while (firstCal.get(Calendar.YEAR) > secondYear) {
                firstCal.add(Calendar.YEAR, -1);
                days += firstCal.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
            return secondCal.get(Calendar.DAY_OF_YEAR) - days;
        }
    }
}
