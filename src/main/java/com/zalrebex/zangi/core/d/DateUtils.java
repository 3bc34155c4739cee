/*
 * Turns a millisecond timestamp into a short display string. A time on the current calendar day
 * becomes a clock time in the device's 12- or 24-hour style, another time less than six days old
 * becomes a localized weekday name, and anything else becomes a numeric date. formatTime uses
 * isSameDay to pick the clock case and getDayName for the weekday case, passing the weekday
 * through a shared static Calendar.
 */
package com.zalrebex.zangi.core.d;

import android.content.Context;

import com.zalrebex.zangi.ZangiApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtils {

    private static final String TAG = DateUtils.class.getSimpleName();
    final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Shared across calls. formatTime overwrites it with the timestamp before reading DAY_OF_WEEK,
     * so it always holds the last formatted value.
     */
    protected final static Calendar calendar = GregorianCalendar.getInstance();

    /**
     * Compares day of month, month and year, each read in that calendar's own time zone. Two
     * instants on the same local date match even if hours apart.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
            return true;
        }
        return false;
    }

    /**
     * Example with a window of 6 × 86,400,000 = 518,400,000 ms: a timestamp two hours old and
     * still today gives "14:05", or "02:05 PM" when the system setting is "12". One three days old
     * gives its weekday name. One eight days old, or one in the future (negative difference),
     * gives "dd.MM.yy".
     */
    public static String formatTime(long dateTs, Context context) {
        long now = System.currentTimeMillis();
        Calendar dateCalendar = new GregorianCalendar();
        dateCalendar.setTime(new Date(dateTs));
        GregorianCalendar calendarYestrday = new GregorianCalendar();
        calendarYestrday.setTime(new Date(now - 24 * 3600 * 1000));
        Calendar calendarToday = Calendar.getInstance();
        String date;
        // The window counts elapsed milliseconds while the today test uses calendar days.
        // Yesterday at 23:00 seen at 00:30 therefore falls in the window, fails isSameDay and
        // shows a weekday name.
        if (now - dateTs >= 0 && (now - dateTs) < 24 * 3600 * 1000 * (long) 6) {
            calendar.setTimeInMillis(dateTs);
            if (DateUtils.isSameDay(dateCalendar, calendarToday)) {
                // The setting may be null when never set, and anything but "12" selects the
                // 24-hour pattern.
                String formatTimeDay = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.TIME_12_24);
                SimpleDateFormat format = (formatTimeDay != null && formatTimeDay.equals("12")) ? new SimpleDateFormat("hh:mm a", Locale.getDefault()) : new SimpleDateFormat("HH:mm", Locale.getDefault());
                date = format.format(dateCalendar.getTime());
            } else {
                date = getDayName(calendar.get(Calendar.DAY_OF_WEEK));
            }
        } else {
            date = new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(dateCalendar.getTime());
        }
        return date;
    }


    /**
     * Takes Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday, and returns the
     * matching string from the application context's resources. Any other number returns the empty
     * string.
     */
    public static String getDayName(int day) {
        String name = "";
        switch (day) {
            case 1:
                name = ZangiApplication.getContext().getResources().getString(com.zalrebex.runo.R.string.day_sunday);
                break;
            case 2:
                name = ZangiApplication.getContext().getResources().getString(com.zalrebex.runo.R.string.day_monday);
                break;
            case 3:
                name = ZangiApplication.getContext().getResources().getString(com.zalrebex.runo.R.string.day_tuesday);
                break;
            case 4:
                name = ZangiApplication.getContext().getResources().getString(com.zalrebex.runo.R.string.day_wednesday);
                break;
            case 5:
                name = ZangiApplication.getContext().getResources().getString(com.zalrebex.runo.R.string.day_thursday);
                break;
            case 6:
                name = ZangiApplication.getContext().getResources().getString(com.zalrebex.runo.R.string.day_friday);
                break;
            case 7:
                name = ZangiApplication.getContext().getResources().getString(com.zalrebex.runo.R.string.day_saturday);
                break;
            default:
                break;
        }
        return name;
    }
}
