/*
 * Logs, at debug level, every entry under a directory depth first: each directory as its absolute
 * path with a trailing slash before its contents, and each file as its absolute path and byte
 * length. A missing path logs a warning and returns.
 */
package fi.selbenix.richiekit;

import java.io.File;

public class DebugUtils {

    public static void printContentsOfDirectory(File sourceFile) {
        if (sourceFile == null)
            throw new IllegalArgumentException("sourceFile cannot be null");

        if (!sourceFile.exists()) {
            Log.warn("Directory '" + sourceFile.getPath() + "' does not exist.");
            return;
        }

        for (File file : sourceFile.listFiles()) {
            if (file.isDirectory()) {
                Log.debug(file.getAbsolutePath() + "/");
                printContentsOfDirectory(file);
            } else {
                Log.debug(file.getAbsolutePath() + ": " + file.length());
            }
        }
    }
}
