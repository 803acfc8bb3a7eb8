/*
 * Copies fields from an MRAID createCalendarEvent parameter object into extras on a
 * calendar-insert intent. This covers the title, location, description, begin and end times, and
 * an iCalendar-style recurrence rule. Each field is read in its own try block, so a missing or
 * malformed field is only logged and the others are still applied. Recurrence is turned into an
 * "rrule" extra built from frequency, interval, expiry and per-frequency day or month lists.
 */
package fi.selbenix.ads;

import android.content.Intent;
import android.provider.CalendarContract;

import fi.selbenix.richiekit.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

class MraidCalendarEventParser {

  /**
   * Input dates must carry a numeric zone offset, such as a "+0200" suffix after the seconds.
   * Otherwise parse throws, and that field is skipped.
   */
  private final SimpleDateFormat BASIC_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
  /**
   * Renders the UNTIL value as yyyyMMdd'T'HHmmss with a literal Z. The constructor sets it to UTC
   * so the literal Z is accurate.
   */
  private final SimpleDateFormat EXPIRATION_DATE_FORMAT;

  /**
   * Index is the MRAID weekday number: 0 maps to SU and 6 maps to SA.
   */
  private static final String[] DAYS = new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

  MraidCalendarEventParser() {
    EXPIRATION_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
    EXPIRATION_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  void createCalendarEvent(JSONObject parameters, Intent intent) {
    try {
      // The MRAID "description" becomes the event title, and "summary" below becomes the event
      // description.
      String description = parameters.getString("description");
      intent.putExtra(CalendarContract.Events.TITLE, description);
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    try {
      String location = parameters.getString("location");
      intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    try {
      String summary = parameters.getString("summary");
      intent.putExtra(CalendarContract.Events.DESCRIPTION, summary);
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    try {
      String start = parameters.getString("start");
      // Begin and end times are passed as epoch milliseconds, as the calendar extras expect.
      intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, BASIC_DATE_FORMAT.parse(start).getTime());
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    try {
      String end = parameters.getString("end");
      intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, BASIC_DATE_FORMAT.parse(end).getTime());
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    try {
      JSONObject recurrenceParameters = parameters.getJSONObject("recurrence");
      parseRecurrence(recurrenceParameters, intent);
    } catch (Exception e) {
      Log.debug(e.toString());
    }
  }

  /**
   * Without a frequency nothing is added. The intent then has no rrule extra, and the event does
   * not repeat.
   */
  private void parseRecurrence(JSONObject parameters, Intent intent) {
    String frequency = null;
    try {
      frequency = parameters.getString("frequency");
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    if (frequency == null) {
      Log.warn("No frequency set.");
      return;
    }

    Integer interval = null;
    try {
      interval = parameters.getInt("interval");
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    Date expirationDate = null;
    try {
      String expiresString = parameters.getString("expires");
      expirationDate = BASIC_DATE_FORMAT.parse(expiresString);
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    ArrayList<Integer> daysInWeek = null;
    try {
      JSONArray jsonDaysInWeek = parameters.getJSONArray("daysInWeek");
      // Each list is created before its loop, so a non-integer element leaves a partially filled
      // list rather than null.
      daysInWeek = new ArrayList<Integer>();
      for (int i = 0; i < jsonDaysInWeek.length(); i++) {
        Integer day = jsonDaysInWeek.getInt(i);
        daysInWeek.add(day);
      }
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    ArrayList<Integer> daysInMonth = null;
    try {
      JSONArray jsonDaysInMonth = parameters.getJSONArray("daysInMonth");
      daysInMonth = new ArrayList<Integer>();
      for (int i = 0; i < jsonDaysInMonth.length(); i++) {
        Integer day = jsonDaysInMonth.getInt(i);
        daysInMonth.add(day);
      }
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    ArrayList<Integer> daysInYear = null;
    try {
      JSONArray jsonDaysInYear = parameters.getJSONArray("daysInYear");
      daysInYear = new ArrayList<Integer>();
      for (int i = 0; i < jsonDaysInYear.length(); i++) {
        Integer day = jsonDaysInYear.getInt(i);
        daysInYear.add(day);
      }
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    ArrayList<Integer> monthsInYear = null;
    try {
      JSONArray jsonMonthsInYear = parameters.getJSONArray("monthsInYear");
      monthsInYear = new ArrayList<Integer>();
      for (int i = 0; i < jsonMonthsInYear.length(); i++) {
        Integer month = jsonMonthsInYear.getInt(i);
        monthsInYear.add(month);
      }
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    // Example: frequency "weekly", daysInWeek [1,3] and interval 2 give
    // "FREQ=WEEKLY;WKST=SU;BYDAY=MO,WE;INTERVAL=2;".
    String rrule = "";

    if (frequency.equals("daily")) {
      rrule += "FREQ=DAILY";
    } else if (frequency.equals("weekly")) {
      rrule += "FREQ=WEEKLY";
      if (daysInWeek != null) {
        rrule += ";WKST=SU;BYDAY=";
        for (int i = 0; i < daysInWeek.size(); i++) {
          Integer day = daysInWeek.get(i);
          String dayString = rruleDayForIntegerDay(day);
          // An out-of-range day ends the BYDAY list at that point, keeping only the days appended
          // before it.
          if (dayString == null) {
            Log.warn("Invalid value in days.");
            break;
          }
          if (i > 0) {
            rrule += "," + dayString;
          } else {
            rrule += dayString;
          }
        }
      }
    } else if (frequency.equals("monthly")) {
      rrule += "FREQ=MONTHLY";
      if (daysInMonth != null) {
        rrule += ";BYMONTHDAY=";
        // Monthly days are written as given, with no range check.
        for (int i = 0; i < daysInMonth.size(); i++) {
          Integer day = daysInMonth.get(i);
          if (i > 0) {
            rrule += "," + day.toString();
          } else {
            rrule += day.toString();
          }
        }
      }
    } else if (frequency.equals("yearly")) {
      rrule += "FREQ=YEARLY";
      if (monthsInYear != null) {
        rrule += ";BYMONTH=";
        for (int i = 0; i < monthsInYear.size(); i++) {
          Integer month = monthsInYear.get(i);
          if (i > 0) {
            rrule += "," + month.toString();
          } else {
            rrule += month.toString();
          }
        }
      }
    } else {
      Log.warn("Invalid frequency: " + frequency);
      return;
    }

    rrule += ";";

    if (interval != null) {
      rrule += "INTERVAL=" + interval.toString() + ";";
    }

    if (expirationDate != null) {
      // The format puts a literal 'Z' after the time, and the time is rendered in UTC to match.
      String dateString = EXPIRATION_DATE_FORMAT.format(expirationDate);
      rrule += "UNTIL=" + dateString + ";";
    }

    intent.putExtra("rrule", rrule);
  }

  /**
   * Returns null for anything outside 0..6 so the caller can stop building the day list.
   */
  private String rruleDayForIntegerDay(Integer day) {
    if (day < 0 || day > 6) {
      return null;
    }
    return DAYS[day];
  }
}
