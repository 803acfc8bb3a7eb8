/*
 * Static helpers for file I/O, raw resources, intents, display units and gzip. The file methods
 * wrap commons-io FileUtils and Android AtomicFile and turn every exception into a null or false
 * result after logging it, so callers test the return value instead of catching.
 */
package fi.selbenix.richiekit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.support.v4.util.AtomicFile;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;

public class Helpers {
    /**
     * Returns the whole file as a string decoded with the platform default charset, or null if it
     * could not be read; the failure is logged only at debug level.
     */
    public static String loadStringFromDisk(File source) {
        String result;

        try {
            Log.debug("Loading " + source.getPath());
            result = FileUtils.readFileToString(source);
        } catch (Exception e) {
            Log.debug(e.toString());
            result = null;
        }

        return result;
    }

    /**
     * Same as loadStringFromDisk but returns the raw bytes, or null on failure.
     */
    public static byte[] loadBytesFromDisk(File source) {
        byte[] result;

        try {
            Log.debug("Loading " + source.getPath());
            result = FileUtils.readFileToByteArray(source);
        } catch (Exception e) {
            Log.debug(e);
            result = null;
        }

        return result;
    }

    public static boolean saveStringToDisk(File destinationFile, String payload) {
        // Encodes with the platform default charset before the atomic write.
        return saveBytesToDisk(destinationFile, payload.getBytes());
    }

    public static boolean saveBytesToDisk(File destinationFile, byte[] payload) {
        boolean result = true;

        // AtomicFile writes to a separate file and replaces the destination only in finishWrite,
        // so a failure partway leaves the old content in place. failWrite discards the unfinished
        // write; its own exception is logged rather than thrown, so the method still returns
        // false.
        AtomicFile file = new AtomicFile(destinationFile);
        FileOutputStream stream = null;

        try {
            Log.debug("Saving to " + destinationFile.getPath());
            stream = file.startWrite();
            stream.write(payload);
            file.finishWrite(stream);
        } catch (Exception e) {
            Log.error(e);
            result = false;

            try {
                file.failWrite(stream);
            } catch (Exception failWriteException) {
                Log.error(failWriteException);
            }
        }

        return result;
    }

    /**
     * Deletes the directory with all its contents; returns true on success, and false with a debug
     * log on any exception.
     */
    public static boolean deleteDirectory(File directory) {
        boolean result;

        try {
            Log.debug("Deleting directory " + directory.getPath());
            FileUtils.deleteDirectory(directory);
            result = true;
        } catch (Exception e) {
            Log.debug(e.toString());
            result = false;
        }

        return result;
    }

    public static String loadRawStringResource(Context context, int resource) {
        InputStream stream = null;
        BufferedReader reader = null;

        // openRawResource sits outside the try, so a missing resource id throws to the caller;
        // only read errors inside the loop give null.
        stream = context.getResources().openRawResource(resource);
        reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // A "\n" is added after every line, so "a\r\nb" reads back as "a\nb\n", always
                // with a trailing newline.
                builder.append(line).append("\n");
            }
        } catch (Exception e) {
            Log.error(e);
            return null;
        }

        return builder.toString();
    }

    public static boolean copyFile(File sourceFile, File destinationFile) {
        boolean result;

        try {
            Log.debug("Copying " + sourceFile.getPath() + " to " + destinationFile.getPath());
            FileUtils.copyFile(sourceFile, destinationFile);
            result = true;
        } catch (Exception e) {
            Log.debug(e.toString());
            result = false;
        }

        return result;
    }

    public static boolean copyDirectory(File sourceDirectory, File destinationDirectory) {
        boolean result;

        try {
            Log.debug("Copying directory " + sourceDirectory.getPath() + " to " + destinationDirectory.getPath());
            FileUtils.copyDirectory(sourceDirectory, destinationDirectory);
            result = true;
        } catch (Exception e) {
            Log.debug(e.toString());
            result = false;
        }

        return result;
    }

    public static String getTimeAsMilliseconds() {
        // Current wall clock time as milliseconds since the Unix epoch, as a decimal string.
        long timeInMilliseconds = new Date().getTime();
        return String.valueOf(timeInMilliseconds);
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();

        if (packageManager == null) {
            return false;
        }

        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
        // startActivity would consider; an empty list gives false.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }

    public static float convertDpToPixels(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Multiplies by the display density, so 16dp gives 32px on a screen of density 2.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Compresses the whole array in memory as one gzip member; returns null if compression fails.
     */
    public static byte[] getGzippedBytes(byte[] data) {
        GZIPOutputStream gzipOutputStream = null;

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(data);

            // The stream must be closed to write the gzip trailer before reading the bytes
            gzipOutputStream.flush();
            gzipOutputStream.close();

            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            Log.error(e);
            return null;
        } finally {
            // Closes on the error path; after the close above succeeds, this second close of the
            // finished stream has no effect.
            if (gzipOutputStream != null) {
                try {
                    gzipOutputStream.close();
                } catch (Exception e) {
                    Log.error(e);
                }
            }
        }
    }
}
