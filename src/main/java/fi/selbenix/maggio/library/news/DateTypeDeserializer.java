/*
 * Gson deserializer that turns RFC 822-style date strings from the feed JSON into Date objects. It
 * tries a fixed sequence of SimpleDateFormat patterns and keeps the first one that parses. If none
 * matches, it returns null instead of throwing.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTypeDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String rfc822String = json.getAsString();
        Date date;
        // Patterns go from most to least specific. parse(String) stops at the end of the pattern
        // and ignores trailing text, so a pattern without a zone would also accept a zoned string
        // but drop its zone. For example, "Tue, 3 Mar 2015 10:15 GMT" fails the first pattern at
        // the missing seconds and matches the second.
        if (rfc822String.contains(",")) { // Day of week is included.
            date = parse("EEE, d MMM y HH:mm:ss zzz", rfc822String);
            if (date == null) {
                date = parse("EEE, d MMM y HH:mm zzz", rfc822String);
            }
            if (date == null) {
                date = parse("EEE, d MMM y HH:mm:ss", rfc822String);
            }
            if (date == null) {
                date = parse("EEE, d MMM y HH:mm", rfc822String);
            }
        } else { // Day of week is not included.
            date = parse("d MMM y HH:mm:ss zzz", rfc822String);
            if (date == null) {
                date = parse("d MMM y HH:mm zzz", rfc822String);
            }
            if (date == null) {
                date = parse("d MMM y HH:mm:ss", rfc822String);
            }
            if (date == null) {
                date = parse("d MMM y HH:mm", rfc822String);
            }
        }
        return date;
    }

    private Date parse(String dateFormatString, String dateString) {
        // Locale.US lets English day and month names parse. A ParseException is swallowed and null
        // is returned, so the caller moves on to the next pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString, Locale.US);
        Date date = null;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException ignored) {
        }
        return date;
    }
}
