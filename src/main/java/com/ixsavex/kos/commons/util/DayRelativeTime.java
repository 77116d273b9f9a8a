/*
 * Converts between seconds since local midnight and absolute times, and finds the next occurrence
 * of a time of day relative to now.
 */
package com.ixsavex.kos.commons.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DayRelativeTime {

    public static long getNextOccurrenceMs(int secFromMidnight) {
        Calendar now = GregorianCalendar.getInstance();
        Calendar cal = getNextOccurrenceCalendar(secFromMidnight);
        // Returns the delay in milliseconds from now until that next occurrence.
        return cal.getTimeInMillis() - now.getTimeInMillis();
    }

    public static Date getNextOccurrenceDate(int secFromMidnight) {
        return getNextOccurrenceCalendar(secFromMidnight).getTime();
    }

    public static Calendar getNextOccurrenceCalendar(int secFromMidnight) {
        Calendar now = GregorianCalendar.getInstance();
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        // Values of 86400 or more roll into later days through Calendar.add.
        cal.add(Calendar.SECOND, secFromMidnight);
        // A time already passed today moves to tomorrow; 3600 asked at 14:00 gives 01:00 the next
        // day.
        if (cal.before(now)) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        return cal;
    }

    public static int getDayRelativeTime(Date date) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        return getDayRelativeTime(cal);
    }

    public static int getDayRelativeTime(Calendar cal) {
        // Milliseconds are ignored; 13:05:07 gives 47107.
        int sec = cal.get(Calendar.HOUR_OF_DAY)*60*60;
        sec += cal.get(Calendar.MINUTE)*60;
        sec += cal.get(Calendar.SECOND);
        return sec;
    }
}
