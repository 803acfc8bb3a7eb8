package fi.selbenix.richiekit;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts the files found in a zipfile
 * <p>
 * Subclass of Extractor that allows you to extract all the files found in a zipfile, just like
 * the Unix {@code unzip} invocation would do.
 */
public class Unzip extends Extractor
{
    /**
     * {@inheritDoc}
     */
    protected CompressedInputStream getCompressedStream(InputStream inputStream)
    {
        return new UnzipCompressedInputStream(inputStream);
    }

    /**
     * Compressed input stream for zipfiles
     */
    private class UnzipCompressedInputStream extends CompressedInputStream
    {
        private ZipInputStream mZipInputStream;

        UnzipCompressedInputStream(InputStream inputStream)
        {
            super(inputStream);
            // ZipInputStream issues many small reads, so the raw stream is buffered beneath it.
            mZipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
        }

        /**
         * {@inheritDoc}
         */
        protected CompressedEntry getNextEntry()
            throws IOException
        {
            // Moves past any unread data of the previous entry; null means no more entries.
            ZipEntry zipEntry = mZipInputStream.getNextEntry();
            if (zipEntry != null)
            {
                return new UnzipCompressedEntry(zipEntry);
            }

            return null;
        }

        /**
         * {@inheritDoc}
         */
        protected int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException
        {
            // Returns -1 at the end of the current entry rather than the end of the whole file.
            return mZipInputStream.read(buffer, byteOffset, byteCount);
        }

        /**
         * {@inheritDoc}
         */
        public void close()
            throws IOException
        {
            // Closing the zip stream also closes the buffered and raw streams it wraps.
            mZipInputStream.close();
        }
    }

    /**
     * Compressed entry for zipfiles
     */
    private class UnzipCompressedEntry extends CompressedEntry
    {
        private ZipEntry mZipEntry;

        private UnzipCompressedEntry(ZipEntry zipEntry)
        {
            mZipEntry = zipEntry;
        }

        /**
         * {@inheritDoc}
         */
        protected String getRelativePath()
        {
            return mZipEntry.getName();
        }

        /**
         * {@inheritDoc}
         */
        protected boolean isDirectory()
        {
            return mZipEntry.isDirectory();
        }

        /**
         * {@inheritDoc}
         */
        protected long getSize()
        {
            // Can be -1 when the zip entry header does not record the size, as with data
            // descriptor entries.
            return mZipEntry.getSize();
        }
    }
}
