/*
 * Checks that the formatter names a timestamp by its distance from today: the bare time today,
 * "Yesterday, " and the time, day and month for another day this year, and day, month and year for
 * an earlier year. Expected strings use the Context's time format and the default locale, so they
 * follow the device's 12/24-hour setting.
 */
package ru.pelraro.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RelativeTimeFormatterTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private String format(Calendar date) {
        return RelativeTimeFormatter.getInstance().format(date.getTimeInMillis(), mContext);
    }

    private String time(Calendar date) {
        return DateFormat.getTimeFormat(mContext).format(date.getTime());
    }

    private static String day(String pattern, Calendar date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date.getTime());
    }

    @Test
    public void daysAreNamedRelativeToToday() {
        Calendar today = Calendar.getInstance();
        assertEquals(time(today), format(today));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals("Yesterday, " + time(yesterday), format(yesterday));

        // Another day of this year: the first of January, or the last of December early in January.
        Calendar thisYear = Calendar.getInstance();
        // On 2 January the first would be yesterday, so 31 December of the same year is used
        // instead; on 10 January the first is used.
        thisYear.set(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR) > 2 ? 1 : thisYear.getActualMaximum(Calendar.DAY_OF_YEAR));
        assertEquals(day("d MMMM", thisYear) + ", " + time(thisYear), format(thisYear));

        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        assertEquals(day("d MMMM yyyy", lastYear) + ", " + time(lastYear), format(lastYear));
    }
}
