/*
 * Unpacks an archive stream entry by entry and hands each directory and file to a FileReceiver. An
 * optional Listener can skip files and is told when extraction starts, when each file finishes and
 * what the outcome was. Subclasses supply only the format, by wrapping the InputStream in a
 * CompressedInputStream whose getNextEntry and read drive the loop in extractInternal. The default
 * receiver writes to disk: it puts each file's bytes in a temp file next to the target and renames
 * that file at the end. Any receiver or I/O failure stops the whole extraction, and the result is
 * false.
 */
package fi.selbenix.richiekit;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class Extractor {

    /**
     * Size of each read chunk in the copy loop and of the output buffer in FileSystemFileReceiver:
     * 8192 bytes.
     */
    private static final int BUFFER_MAX = 8 * 1024;

    /**
     * Null unless setListener was called; with no listener every file is extracted and no
     * callbacks are made.
     */
    private Listener mListener;

    // Methods overridden in subclass
    protected abstract CompressedInputStream getCompressedStream(InputStream stream);

    // Interfaces, helper classes and listener to interact with produced data
    /**
     * Interface that can be overridden in subclasses to intitiate and stop different mechanisms
     * for reading from the InputStream.
     */
    abstract static class CompressedInputStream implements Closeable {

        /**
         * The stream argument is not kept here; a subclass that reads from it must hold it itself.
         */
        CompressedInputStream(InputStream stream) {
        }

        @Override
        public abstract void close() throws IOException;

        /**
         * extractInternal takes a null result as the end of the archive and then reports success.
         */
        protected abstract CompressedEntry getNextEntry() throws IOException;

        /**
         * Reads data of the entry last returned by getNextEntry; the copy loop keeps reading until
         * this returns -1.
         */
        protected abstract int read(byte[] buffer, int offset, int length) throws IOException;
    }

    abstract static class CompressedEntry {

        protected abstract String getRelativePath();

        protected abstract long getSize();

        protected abstract boolean isDirectory();

        /**
         * Takes the part after the last File.separatorChar, so with '/' as separator
         * "docs/img/a.png" gives "a.png"; a path without a separator is returned whole.
         */
        protected String getFileName() {
            final String relativePath = getRelativePath();
            final int lastSeparatorIndex = relativePath.lastIndexOf(File.separatorChar);
            if (lastSeparatorIndex != -1) {
                return relativePath.substring(lastSeparatorIndex + 1);
            } else {
                return relativePath;
            }
        }
    }

    /**
     * Called in a fixed order: prepareReceiving once, then for each entry either foundDirectory,
     * or beginReceivingFile followed by any number of takeEphemeralFileData calls and then
     * endReceivingFile. Returning false from any of them ends the extraction with a false result.
     */
    public interface FileReceiver {
        boolean prepareReceiving();

        boolean foundDirectory(String relativePath);

        boolean beginReceivingFile(String relativePath);

        boolean takeEphemeralFileData(byte[] buffer, int offset, int length);

        boolean endReceivingFile();

    }

    /**
     * Holds one file in progress at a time: mTempFile, mDestinationFile and mFileOutputStream are
     * set by beginReceivingFile and cleared by endReceivingFile, and the assertions check that no
     * file is open when a new entry starts.
     */
    public static class FileSystemFileReceiver implements FileReceiver {

        final File mDestinationBaseDir;
        File mTempFile = null;
        File mDestinationFile = null;
        BufferedOutputStream mFileOutputStream = null;

        public FileSystemFileReceiver(File destinationBaseDir) {
            mDestinationBaseDir = destinationBaseDir;
        }

        private static boolean createDirectoriesIfNeeded(File directory) {
            return directory.exists() || directory.mkdirs();
        }

        /**
         * Compares canonical paths, which resolve ".." and symbolic links. With base /data/out,
         * entry "../x" resolves to /data/x and is rejected. The separator is appended to the base,
         * so a sibling such as /data/outside does not pass a plain prefix test against /data/out.
         * A path that cannot be resolved counts as outside.
         */
        private boolean isWithinDestination(File file) {
            try {
                final String basePath = mDestinationBaseDir.getCanonicalPath();
                final String filePath = file.getCanonicalPath();
                final String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                return filePath.equals(basePath) || filePath.startsWith(basePrefix);
            } catch (IOException e) {
                Log.error("Couldn't resolve path: " + file, e);
                return false;
            }
        }

        @Override
        public boolean prepareReceiving() {
            // An existing regular file at the destination cannot become the base directory, so
            // extraction stops before any entry is read.
            if (mDestinationBaseDir.exists() && mDestinationBaseDir.isFile()) {
                Log.error("Cannot extract to destination - path exists and is a file: " + mDestinationBaseDir);
                return false;
            }

            if (!mDestinationBaseDir.exists() && !mDestinationBaseDir.mkdirs()) {
                Log.error("Couldn't create destination directory at " + mDestinationBaseDir);
                return false;
            }

            Log.debug("Extracting to " + mDestinationBaseDir);
            return true;
        }

        @Override
        public boolean foundDirectory(String relativePath) {
            Assertions.assertTrue(mTempFile == null);
            Assertions.assertTrue(mDestinationFile == null);
            Assertions.assertTrue(mFileOutputStream == null);

            // The same containment check as for files, so a directory entry cannot create folders
            // outside the base.
            final File outputFile = new File(mDestinationBaseDir, relativePath);
            if (!isWithinDestination(outputFile)) {
                Log.error("Entry path is outside of destination directory: " + relativePath);
                return false;
            }
            if (!outputFile.exists() && !outputFile.mkdirs()) {
                Log.error("Couldn't create destination directory for file: " + outputFile);
                return false;
            }

            return true;
        }

        @Override
        public boolean beginReceivingFile(String relativeFilePath) {
            Assertions.assertTrue(mTempFile == null);
            Assertions.assertTrue(mDestinationFile == null);
            Assertions.assertTrue(mFileOutputStream == null);

            final File destinationFile = new File(mDestinationBaseDir, relativeFilePath);
            if (!isWithinDestination(destinationFile)) {
                Log.error("Entry path is outside of destination directory: " + relativeFilePath);
                return false;
            }

            mDestinationFile = destinationFile;

            final File parentDirectory = mDestinationFile.getParentFile();
            // Archives need not list a file's directories before the file itself, so the parent
            // chain is created here.
            if (!createDirectoriesIfNeeded(parentDirectory)) {
                Log.error("Could not create directory: " + parentDirectory.getAbsolutePath());
                return false;
            }

            try {
                String outputFileName = mDestinationFile.getName();
                // The temp file goes in the target's own directory and is named from the target
                // name plus "-" and a generated part, so the final renameTo moves it within one
                // directory.
                mTempFile = File.createTempFile(outputFileName + "-", null, parentDirectory);

                mFileOutputStream = new BufferedOutputStream(new FileOutputStream(mTempFile), BUFFER_MAX);
            } catch (IOException e) {
                Log.error("Couldn't create temp file", e);
                return false;
            }

            return true;
        }

        @Override
        public boolean takeEphemeralFileData(byte[] buffer, int offset, int length) {
            Assertions.assertTrue(mFileOutputStream != null);

            try {
                // Writes straight away, so the bytes are not needed after return, which is what
                // the ephemeral buffer demands.
                mFileOutputStream.write(buffer, offset, length);
            } catch (IOException e) {
                Log.error("Couldn't create write data to file", e);
                return false;
            }

            return true;
        }

        @Override
        public boolean endReceivingFile() {
            Assertions.assertTrue(mFileOutputStream != null);
            Assertions.assertTrue(mDestinationFile != null);

            try {
                // Closing flushes the buffered bytes. If that fails, the partial temp file is
                // deleted and the state is cleared, so the next begin call finds no file open.
                mFileOutputStream.close();
            } catch (IOException e) {
                Log.error("Couldn't finish writing file", e);
                mTempFile.delete();
                mTempFile = null;
                mDestinationFile = null;
                mFileOutputStream = null;
                return false;
            }
            // Any file already at the target is deleted first, because whether renameTo replaces
            // an existing file depends on the platform.
            mDestinationFile.delete();

            final File tempFile = mTempFile;
            final File destinationFile = mDestinationFile;
            // The state is cleared before the rename, so a rename failure still leaves the
            // receiver with no file open.
            mTempFile = null;
            mDestinationFile = null;
            mFileOutputStream = null;

            if (tempFile != null && !tempFile.renameTo(destinationFile)) {
                Log.error(String.format("failed to rename %s -> %s, exiting extractInternal", tempFile, destinationFile));
                return false;
            }

            return true;
        }

    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean extract(File zipFile, File destinationDir) {
        final InputStream inputStream;

        try {
            // A file that cannot be opened returns false here, before the three-argument extract,
            // so the Listener gets neither onStart nor onComplete.
            inputStream = new FileInputStream(zipFile);
        } catch (IOException e) {
            Log.error(e);
            return false;
        }

        return extract(inputStream, destinationDir);
    }

    public boolean extract(InputStream inputStream, File destinationDir) {
        final FileSystemFileReceiver fileReceiver = new FileSystemFileReceiver(destinationDir);
        return extract(inputStream, fileReceiver);
    }

    public boolean extract(InputStream inputStream, FileReceiver fileReceiver) {
        // onStart and onComplete bracket every run that gets this far, and onComplete receives the
        // same result this method returns.
        notifyListenerOnStart();
        final boolean result = extractInternal(inputStream, fileReceiver);
        notifyListenerOnComplete(this, result);
        return result;
    }

    private boolean extractInternal(InputStream inputStream, FileReceiver fileReceiver) {
        // A failed prepare returns before the stream is wrapped, so getCompressedStream is not
        // called.
        if (!fileReceiver.prepareReceiving())
            return false;

        final CompressedInputStream compressedInputStream = getCompressedStream(inputStream);

        try {

            // The loop is left only by a return or an IOException; the finally block closes the
            // compressed stream on either path.
            for (; ; ) {
                final CompressedEntry entry = compressedInputStream.getNextEntry();
                if (entry == null) {
                    Log.verbose("no more entries in stream");
                    return true;
                }

                String relativeFilePath = entry.getRelativePath();

                // Directory entries bypass shouldExtractFile and are always passed to the
                // receiver.
                if (entry.isDirectory()) {
                    if (!fileReceiver.foundDirectory(relativeFilePath)) {
                        return false;
                    }

                    continue;
                }

                // A skipped file is never begun in the receiver, and its data is not read here.
                if (!shouldExtractFileEntry(entry)) {
                    Log.debug("Skipping file '" + entry.getRelativePath() + "'.");
                    continue;
                }

                Log.debug("Extracting file '" + entry.getRelativePath() + "'.");

                if (!fileReceiver.beginReceivingFile(relativeFilePath)) {
                    return false;
                }

                final byte[] buffer = new byte[BUFFER_MAX];
                int len;
                while ((len = compressedInputStream.read(buffer, 0, BUFFER_MAX)) != -1) {
                    // Only the first len bytes of the shared buffer are valid, and the next read
                    // overwrites them, so the receiver must consume them before returning.
                    if (!fileReceiver.takeEphemeralFileData(buffer, 0, len)) {
                        return false;
                    }
                }

                if (!fileReceiver.endReceivingFile()) {
                    return false;
                }

                // Reported only after the receiver accepted the end of the file.
                notifyListenerOnExtractedFile(relativeFilePath);
            }
        } catch (IOException e) {
            // The exception is logged and falls through to the final return false.
            Log.error("Extract failed: " + e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(compressedInputStream);
        }

        return false;
    }

    private boolean shouldExtractFileEntry(CompressedEntry entry) {
        // Without a listener every file is extracted; the size passed on is the one the archive
        // entry reports.
        return mListener != null ? mListener.shouldExtractFile(entry.getRelativePath(), entry.getSize()) : true;
    }

    private void notifyListenerOnStart() {
        if (mListener != null) {
            mListener.onStart();
        }
    }

    private void notifyListenerOnExtractedFile(String relativeFilePath) {
        if (mListener != null) {
            mListener.onExtractedFile(relativeFilePath);
        }
    }

    private void notifyListenerOnComplete(Extractor extractor, boolean succeeded) {
        if (mListener != null) {
            mListener.onComplete(extractor, succeeded);
        }
    }

    // Customization point
    public static abstract class Listener {

        /**
         * Called when an extract operation is about to begin
         */
        public void onStart() {
        }

        /**
         * Called when a file is about to be extracted.
         * If the method returns false, the file will be skipped.
         * Default implementation returns true, i.e. will ask not to skip any files.
         *
         * @param relativeFilePath Path inside the archive.
         * @param fileSize         Size of file in bytes, as reported by the archive entry.
         */
        public boolean shouldExtractFile(String relativeFilePath, long fileSize) {
            return true;
        }

        /**
         * Called when a file has been extracted.
         *
         * @param relativeFilePath Path inside the archive.
         */
        public void onExtractedFile(String relativeFilePath) {
        }

        /**
         * Called when the extraction has completed, whether successfully or not.
         *
         * @param success True if the extraction operation was successful, else false.
         */
        public void onComplete(Extractor extractor, boolean success) {
        }
    }
}
