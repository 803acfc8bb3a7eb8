/*
 * Closes streams and aborts AtomicFile writes, logging failures instead of propagating checked
 * ones.
 */
package fi.selbenix.maggio.reader.util;

import android.support.v4.util.AtomicFile;

import fi.selbenix.richiekit.Log;

import java.io.Closeable;
import java.io.FileOutputStream;

public class IOUtils {
	private IOUtils() {
		// Cannot be instantiated
	}

	public static void closeSilently(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (RuntimeException exception) {
			// Runtime exceptions are logged and rethrown; only checked exceptions are swallowed.
			Log.error("unexpected error from close", exception);
			throw exception;
		} catch (Exception exception) {
			Log.warn("exception during close", exception);
		}
	}

	public static void failSilently(AtomicFile atomicFile, FileOutputStream fs) {
		if (atomicFile == null) {
			return;
		}
		try {
			// failWrite abandons the pending write and rolls the file back to its previous state;
			// any exception from it is only logged.
			atomicFile.failWrite(fs);
		} catch (Exception exception) {
			Log.warn("exception during failWrite", exception);
		}
	}
}
