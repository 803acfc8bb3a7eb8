/*
 * Keeps string values in memory and mirrors them to a JSON file, where each entry expires 30 days
 * after it was last read or written. Loading is explicit: readPersistedValues replaces the
 * in-memory map with the file's entries, dropping any that have already expired. Every change
 * (set, an expiry found by get, or the access-date refresh get performs) rebuilds the whole JSON
 * snapshot on the calling thread. It then hands the file write to the executor.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

class KeyValueStore {

  /**
   * Thirty days, 2,592,000,000 ms. An entry last accessed exactly this long ago still counts as
   * valid, because the comparison is <=.
   */
  private static final long ONE_MONTH_MILLISECONDS = 1000L * 60L * 60L * 24L * 30L;

  /**
   * Key to value plus last-access date. This is the working copy; the file only ever receives
   * snapshots of it.
   */
  private final Map<String, Entry> mEntries = new HashMap<String, Entry>();
  private final File mEntriesFile;
  private final Executor mExecutor;
  private final Clock mClock;

  public KeyValueStore(final File entriesFile, final Executor executor, final Clock clock) {
    mEntriesFile = entriesFile;
    mExecutor = executor;
    mClock = clock;
  }

  /**
   * A missing or unreadable file (null string) or top-level JSON that fails to parse leaves the
   * current map untouched. Only a successful parse replaces it.
   */
  public void readPersistedValues() {
    final String entriesJsonString = Helpers.loadStringFromDisk(mEntriesFile);
    if (entriesJsonString != null) {
      final JSONObject entriesJson;
      try {
        entriesJson = new JSONObject(entriesJsonString);
      } catch (final JSONException e) {
        Log.error(e);
        return;
      }
      // Validation runs first so that pruning only sees well-formed entries. Any malformed entry
      // makes the validated map empty, so the store ends up cleared.
      final Map<String, Entry> validatedEntries = getValidatedEntries(entriesJson);
      final Map<String, Entry> prunedEntries = getPrunedEntries(validatedEntries);
      mEntries.clear();
      mEntries.putAll(prunedEntries);
    }
  }

  /**
   * A null value deletes the key instead of storing null. Either way the full map is persisted
   * afterwards.
   */
  public void set(final String key, final String value) {
    if (value != null) {
      final Entry entry = new Entry(value, mClock.getCurrentDate());
      mEntries.put(key, entry);
    } else {
      mEntries.remove(key);
    }
    persistValues();
  }

  public String get(final String key) {
    String value = null;
    final Entry entry = mEntries.get(key);
    if (entry != null) {
      // Expired entries are removed lazily here as well as at load time. The removal is written
      // out immediately, and the caller gets null.
      if (!isEntryValid(entry)) {
        mEntries.remove(key);
        persistValues();
      } else {
        // The value is re-stored with the current date through set, which resets the 30-day window
        // and persists it. Reading therefore keeps an entry alive.
        value = entry.getValue();
        set(key, value);
      }
    }
    return value;
  }

  private boolean isEntryValid(final Entry entry) {
    return mClock.getCurrentDate().getTime() - entry.getLastAccessDate().getTime() <= ONE_MONTH_MILLISECONDS;
  }

  /**
   * All-or-nothing: one entry that is not an object, or lacks "value" or a numeric "date", stops
   * the loop and returns an empty map.
   */
  private Map<String, Entry> getValidatedEntries(final JSONObject entriesJson) {
    final Map<String, Entry> validatedEntries = new HashMap<String, Entry>();
    final Iterator<String> keys = entriesJson.keys();
    while (keys.hasNext()) {
      final String key = keys.next();
      final Entry entry;
      try {
        final JSONObject entryJson = entriesJson.getJSONObject(key);
        entry = new Entry(entryJson);
      } catch (final JSONException e) {
        Log.error(e);
        validatedEntries.clear();
        return validatedEntries;
      }
      validatedEntries.put(key, entry);
    }
    return validatedEntries;
  }

  private Map<String, Entry> getPrunedEntries(final Map<String, Entry> validatedEntries) {
    final Map<String, Entry> prunedEntries = new HashMap<String, Entry>();
    for (final String key : validatedEntries.keySet()) {
      final Entry entry = validatedEntries.get(key);
      if (isEntryValid(entry)) {
        prunedEntries.put(key, entry);
      }
    }
    return prunedEntries;
  }

  private void persistValues() {
    // The JSON object is filled before the task is queued, so later changes to mEntries cannot
    // leak into this write.
    final JSONObject entriesJson = new JSONObject();
    for (final String key : mEntries.keySet()) {
      final Entry entry = mEntries.get(key);
      try {
        entriesJson.put(key, entry.getJsonObject());
      } catch (final JSONException e) {
        Log.error(e);
        return;
      }
    }
    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        Helpers.saveStringToDisk(mEntriesFile, entriesJson.toString());
      }
    });
  }

  /**
   * Stored on disk as {"value": text, "date": epoch milliseconds of the last access}.
   */
  private static class Entry {

    static final String VALUE_KEY = "value";
    static final String LAST_ACCESS_DATE_KEY = "date";

    private final String mValue;
    private final Date mLastAccessDate;

    Entry(final String value, final Date lastAccessDate) {
      mValue = value;
      mLastAccessDate = lastAccessDate;
    }

    Entry(final JSONObject jsonObject) throws JSONException {
      mValue = jsonObject.getString(VALUE_KEY);
      mLastAccessDate = new Date(jsonObject.getLong(LAST_ACCESS_DATE_KEY));
    }

    String getValue() {
      return mValue;
    }

    Date getLastAccessDate() {
      return mLastAccessDate;
    }

    JSONObject getJsonObject() {
      final JSONObject object;
      try {
        object = new JSONObject();
        object.put(VALUE_KEY, mValue);
        object.put(LAST_ACCESS_DATE_KEY, mLastAccessDate.getTime());
      } catch (final JSONException e) {
        Log.error(e);
        return null;
      }
      return object;
    }

  }

}
