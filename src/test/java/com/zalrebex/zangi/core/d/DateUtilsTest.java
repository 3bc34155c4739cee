/*
 * Checks that DateUtils.formatTime picks its format by how far the time lies from now: the clock
 * for now (24-hour, then 12-hour once the system setting reads "12"), the English weekday name
 * three days back, and a dd.MM.yy date ten days back or one day ahead.
 */
package com.zalrebex.zangi.core.d;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import com.zalrebex.zangi.ZangiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    /**
     * Noon on the day that many days back keeps the time inside that calendar day whatever the
     * current hour; minutes and seconds stay as they are now.
     */
    private static long daysAgoAtNoon(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c.getTimeInMillis();
    }

    @Test
    public void formatTimeShowsClockTodayWeekdayThisWeekAndDateBeyond() {
        Context context = ZangiApplication.getContext();
        long now = System.currentTimeMillis();
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(now)), DateUtils.formatTime(now, context));

        // The setting stays for the rest of the test, so the weekday and date cases below are
        // expected not to depend on it.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertEquals(new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(now)), DateUtils.formatTime(now, context));

        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.setTimeInMillis(daysAgoAtNoon(3));
        String[] names = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        assertEquals(names[threeDaysAgo.get(Calendar.DAY_OF_WEEK) - 1], DateUtils.formatTime(threeDaysAgo.getTimeInMillis(), context));

        long tenDaysAgo = daysAgoAtNoon(10);
        assertEquals(new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(new Date(tenDaysAgo)), DateUtils.formatTime(tenDaysAgo, context));
        long tomorrow = now + 24 * 3600 * 1000;
        assertEquals(new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(new Date(tomorrow)), DateUtils.formatTime(tomorrow, context));
    }
}
