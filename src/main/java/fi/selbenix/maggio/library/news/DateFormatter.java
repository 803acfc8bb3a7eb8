/*
 * Formats article dates for display. A date on the current day gets a time-only pattern, and any
 * other date gets a full month, day, year and time pattern. The constructor fixes both patterns
 * once, depending on whether 24-hour time is wanted, and getFormattedDate picks one of them on
 * each call.
 */
package fi.selbenix.maggio.library.news;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
    /**
     * Both formats use Locale.US, so month names and the AM/PM marker stay in English whatever the
     * device locale is.
     */
    private final DateFormat mFullDateFormat;
    private final DateFormat mTodayDateFormat;

    public DateFormatter(boolean is24HourFormat) {
        String fullFormatString;
        String todayFormatString;
        if (is24HourFormat) {
            fullFormatString = "MMM d, yyyy, HH:mm";
            todayFormatString = "HH:mm";
        } else {
            fullFormatString = "MMM d, yyyy, h:mm a";
            todayFormatString = "hh:mm a";
        }
        mFullDateFormat = new SimpleDateFormat(fullFormatString, Locale.US);
        mTodayDateFormat = new SimpleDateFormat(todayFormatString, Locale.US);
    }

    public String getFormattedDate(Date date) {
        // A null date gives null back instead of throwing.
        if (date == null) {
            return null;
        }
        // The day, month and year of both now and the input are read in GMT, so "today" means the
        // same GMT calendar day.
        final TimeZone timeZone = TimeZone.getTimeZone("GMT");
        final Calendar now = GregorianCalendar.getInstance(timeZone);
        final Calendar input = GregorianCalendar.getInstance(timeZone);
        input.setTime(date);
        int day = now.get(Calendar.DAY_OF_MONTH);
        int month = now.get(Calendar.MONTH);
        int year = now.get(Calendar.YEAR);
        int inputDay = input.get(Calendar.DAY_OF_MONTH);
        int inputMonth = input.get(Calendar.MONTH);
        int inputYear = input.get(Calendar.YEAR);
        DateFormat dateFormat;
        // All three fields must match. A date on the same day of the month but in another month or
        // year gets the full format.
        if (day == inputDay
                && month == inputMonth
                && year == inputYear) {
            dateFormat = mTodayDateFormat;
        } else {
            dateFormat = mFullDateFormat;
        }
        return dateFormat.format(date);
    }
}
