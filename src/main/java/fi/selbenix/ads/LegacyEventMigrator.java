/*
 * Reads a JSON array of events from an older on-disk cache and converts each one into the event
 * format AnalyticsEventStore.Event is built from. It also exposes a user token kept in the default
 * shared preferences under a fixed key. File reading must happen off the main thread, which the
 * assertion enforces. A failed read or parse deletes the cache file. A successful read leaves it
 * in place until the caller invokes cleanUp.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LegacyEventMigrator is a helper for reading legacy events saved on disk
 * and presenting the contents as a list of Event objects.
 * Note: You must call this class from a background thread.
 */
class LegacyEventMigrator {

  private static final String LEGACY_USER_TOKEN_KEY = "RichieAnalyticsUserToken";

  private final File mCacheFile;
  private final SharedPreferences mPreferences;

  LegacyEventMigrator(final File cacheFile, final Context context) {
    mCacheFile = cacheFile;
    mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Returns null in three cases: no cache file, unreadable file, or unparseable content. Only the
   * last two delete the file. A non-null list means the file still exists.
   */
  List<AnalyticsEventStore.Event> getLegacyEvents() {
    Assertions.assertNotMainThread();
    if (!mCacheFile.exists()) {
      return null;
    }
    final String json = Helpers.loadStringFromDisk(mCacheFile);
    if (json == null) {
      Log.warn("Could not read legacy event cache from disk.");
      cleanUp();
      return null;
    }
    final List<AnalyticsEventStore.Event> events = parseEvents(json);
    if (events == null) {
      Log.warn("Could not parse legacy event cache.");
      cleanUp();
      return null;
    }
    return events;
  }

  void cleanUp() {
    final boolean cacheFileDeleted = mCacheFile.delete();
    if (cacheFileDeleted) {
      Log.debug("Legacy event cache deleted.");
    } else {
      Log.warn("Could not delete legacy event cache.");
    }
  }

  String getLegacyUserToken() {
    // Null when no legacy token was ever stored.
    return mPreferences.getString(LEGACY_USER_TOKEN_KEY, null);
  }

  void clearLegacyUserToken() {
    // apply() writes the preference change asynchronously and does not report failure.
    mPreferences.edit().remove(LEGACY_USER_TOKEN_KEY).apply();
  }

  /**
   * Each legacy object becomes {"name": copied array, "parameters": {...}}. "ad_identifier" is
   * renamed to "adIdentifier" and "duration" is copied as a double. Other legacy fields are
   * dropped. For example, {"name":["x"],"duration":3} becomes
   * {"name":["x"],"parameters":{"duration":3.0}}.
   */
  private static List<AnalyticsEventStore.Event> parseEvents(final String json) {
    final List<AnalyticsEventStore.Event> list;
    try {
      list = new ArrayList<>();
      final JSONArray array = new JSONArray(json);
      for (int i = 0; i < array.length(); i++) {
        // A non-object element, a missing "name" array, or a wrong-typed field throws out of the
        // whole loop, so one bad event discards the entire list.
        final JSONObject event = array.getJSONObject(i);
        final JSONObject newEvent = new JSONObject();
        newEvent.put("name", event.getJSONArray("name"));
        final JSONObject parameters = new JSONObject();
        final String legacyAdIdentifierKey = "ad_identifier";
        if (event.has(legacyAdIdentifierKey)) {
          parameters.put("adIdentifier", event.getString(legacyAdIdentifierKey));
        }
        final String durationKey = "duration";
        if (event.has(durationKey)) {
          parameters.put(durationKey, event.getDouble(durationKey));
        }
        newEvent.put("parameters", parameters);
        list.add(new AnalyticsEventStore.Event(newEvent));
      }
    } catch (final JSONException e) {
      Log.error(e);
      return null;
    }
    return list;
  }
}
