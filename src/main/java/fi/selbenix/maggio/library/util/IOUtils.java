/*
 * Static helpers that close resources and delete directories without passing failures to the
 * caller. The close methods do nothing on null and swallow every exception from close. Directory
 * deletion runs either on the calling thread, logging an IOException as a warning, or on an
 * AsyncTask worker with a bounded number of retries, logging the last error when finished.
 */
package fi.selbenix.maggio.library.util;

import android.database.Cursor;
import android.os.AsyncTask;

import fi.selbenix.richiekit.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class IOUtils {

    private static final int DEFAULT_DELETE_TRY_COUNT = 3;

    private IOUtils() {
        // no instantiation
    }

    /**
     * Closes a closeable, catching and ignoring all exceptions that may be thrown.
     *
     * @param resource Resource to close.
     */
    public static final void close(Closeable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception e) {
                // ignoring
            }
        }
    }

    /**
     * Same quiet close, for a Cursor.
     */
    public static final void close(Cursor resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception e) {
                // ignoring
            }
        }
    }

    /**
     * Deletes the directory and its contents on the caller's thread; an IOException is logged as a
     * warning and not rethrown.
     */
    public static final void deleteDirQuietly(File file) {
        try {
            FileUtils.deleteDirectory(file);

            Log.verbose("directory deleted: " + file);
        } catch (IOException ignore) {
            Log.warn("deleting directory failed, ignoring: " + file, ignore);
        }
    }

    /**
     * Uses the default of three attempts.
     */
    public static final void deleteDirQuietlyInBackground(final File file) {
        deleteDirQuietlyInBackground(file, DEFAULT_DELETE_TRY_COUNT);
    }

    public static final void deleteDirQuietlyInBackground(final File dir, final int tryCount) {
        new AsyncTask<Void, Void, IOException>() {

            @Override
            protected final IOException doInBackground(Void... params) {
                IOException exception = null;
                // A tryCount of zero or less runs no attempt and reports no error.
                for (int i = 0; i < tryCount; i++) {
                    try {
                        FileUtils.deleteDirectory(dir);

                        Log.verbose("directory deleted: " + dir);
                        // Clears the error of an earlier failed attempt, so a later success logs
                        // nothing.
                        exception = null;
                        break;
                    } catch (IOException e) {
                        exception = e;

                        try {
                            // Waits 200 ms after each failed attempt, including the last, on the
                            // worker thread; an interruption is ignored.
                            Thread.sleep(200);
                        } catch (InterruptedException ignore) {
                        }
                    }
                }

                // The last attempt's error, or null on success, goes to onPostExecute, which
                // AsyncTask runs on the main thread.
                return exception;
            }

            @Override
            protected final void onPostExecute(IOException error) {
                if (error != null) {
                    Log.error(error);
                }
            }

        }.execute();
    }
}
