package com.zalrebex.runo.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.zalrebex.runo.R;
import com.zalrebex.zangi.ZangiApplication;

import java.util.Calendar;
import java.util.Date;

/**
 * Times and dates of messages.
 */
public class TimeFormatter {

    /**
     * A message may be deleted for everyone during this long after it was sent.
     */
    private static final long DELETE_WINDOW_MS = 24L * 60 * 60 * 1000;


    /**
     * Day label above the messages of one day: today, yesterday, or the date.
     */
    public static String format(long time) {
        Context context = ZangiApplication.getContext();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        if (sameDay(day, today)) {
            return context.getString(R.string.today);
        }
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(day, today)) {
            return context.getString(R.string.yesterday);
        }
        return DateFormat.getLongDateFormat(context).format(new Date(time));
    }

    public static boolean isDeletable(long time) {
        return System.currentTimeMillis() - time < DELETE_WINDOW_MS;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
