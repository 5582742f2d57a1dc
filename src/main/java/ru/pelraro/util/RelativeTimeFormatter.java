/*
 * Formats message times for lists relative to the current day, and full dates through the static
 * format(Date); each call builds its own formatters, so the shared instance holds no state.
 */
package ru.pelraro.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.my.mail.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Message dates. Relative to today: today's show the time alone, yesterday's "Yesterday, time",
 * other days of this year the day and month with the time, other years the year as well. The
 * static format gives the full date, for headers quoted into replies and forwards, where a
 * relative day would go stale.
 */
public class RelativeTimeFormatter {

    private static final RelativeTimeFormatter INSTANCE = new RelativeTimeFormatter();

    public static RelativeTimeFormatter getInstance() {
        return INSTANCE;
    }

    /**
     * A new SimpleDateFormat per call, since one instance must not serve several threads at once.
     */
    public static String format(Date date) {
        return new SimpleDateFormat("d MMMM yyyy, HH:mm", Locale.getDefault()).format(date);
    }

    public String format(long millis, Context context) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance();
        // The time part follows the device's 12- or 24-hour setting; every branch below reuses it.
        String time = DateFormat.getTimeFormat(context).format(date.getTime());
        if (isSameDay(date, now)) {
            return time;
        }
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add rolls over larger fields, so on the first day of a year yesterday is the
        // last day of the year before.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(date, yesterday)) {
            return context.getString(R.string.yesterday_time, time);
        }
        // A time later than today also lands here, dated like any other day.
        String pattern = date.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? "d MMMM" : "d MMMM yyyy";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date.getTime()) + ", " + time;
    }

    private static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
